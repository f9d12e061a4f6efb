package ru.garsario.garsario.ui.avatar

/** Visual badge intent. */
enum class AvatarStoryMark { None, Unseen, Seen }
