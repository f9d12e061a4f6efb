package ru.garsario.garsario.feature.chats.ui.chat

/**
 * One typing signal. `typing = false` means the sender stopped typing.
 * [userId] identifies the sender when several type at once.
 */
data class TypingSignal(val typing: Boolean, val name: String, val userId: String = "")
