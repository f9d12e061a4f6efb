/*
 * Suspending lookup of a chat's ChatSummary for an epoch, given a currency callback, with null
 * meaning no summary.
 */
package ru.garsario.garsario.core.push

import ru.garsario.garsario.feature.chats.data.ChatSummary

interface PushChatSummary135 {
    suspend fun get(
        chatId: String,
        epoch: Long,
        current: () -> Boolean,
    ): ChatSummary?
}
