/*
 * Marks a chat message as listened through the entry point's messages(), passing the message's
 * chatId and id.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.common.ChatMediaEntryPoint

private suspend fun markMessageListened(
    media: ChatMediaEntryPoint,
    message: ChatMessage,
) {
    media.messages().markListened(message.chatId, message.id)
}
