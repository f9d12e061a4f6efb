package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatMessage

/** Sheets that can be opened for a chat message. */
internal sealed interface ChatSheet {
    data class Actions(val m: ChatMessage) : ChatSheet
    /**
     * single is nullable, so a Forward sheet can be open without any one message.
     */
    data class Forward(val single: ChatMessage?) : ChatSheet
    data class Moderation(val m: ChatMessage) : ChatSheet
    data class Pending(val m: ChatMessage) : ChatSheet
    data class SelectText(val text: String) : ChatSheet
}
