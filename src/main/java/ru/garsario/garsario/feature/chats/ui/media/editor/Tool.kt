package ru.garsario.garsario.feature.chats.ui.media.editor

/** The editor's active tool. */
internal enum class Tool { None, Draw, Text, Emoji, Crop }
