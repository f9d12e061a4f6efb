package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * Для direct-чата подставляет локальное имя собеседника из контактов,
 * если оно есть и непустое.
 */
fun recipientWithLocalName(chat: ChatSummary, names: Map<String, String>): ChatSummary {
    if (!chat.isDirect) return chat
    // A missing or blank contact name returns the chat with peerName unchanged.
    val local = names[chat.peerId]?.takeIf { it.isNotBlank() } ?: return chat
    return chat.copy(peerName = local)
}
