/*
 * Starts one async deleteMessage per message in scope and awaits them all; results follow input
 * order, and an empty part yields an empty list.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import ru.garsario.garsario.feature.chats.data.ChatMessage

internal suspend fun ChatViewModel.deleteMessages(
    scope: CoroutineScope,
    part: List<ChatMessage>
): List<Boolean> {
    return part.map { message ->
        scope.async { deleteMessage(message) }
    }.awaitAll()
}
