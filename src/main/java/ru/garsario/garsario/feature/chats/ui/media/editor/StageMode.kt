package ru.garsario.garsario.feature.chats.ui.media.editor

/** Режим площадки редактора. */
enum class StageMode { View, Draw, Locked }
