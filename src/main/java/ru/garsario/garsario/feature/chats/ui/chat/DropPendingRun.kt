/*
 * Waits for any staged admission to settle, then drops either the staged item or the message's
 * pending entry, ignoring failures, but only while the gateway's mention owner still equals owner.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.TextAdmission124

internal class DropPendingRun(
    private val staged: TextAdmission124?,
    private val owner: ChatMentionOwner?,
    private val model: ChatViewModel,
    private val message: ChatMessage,
) {
    suspend fun run() {
        staged?.settled?.await()
        if (owner == null || model.gw.mentionOwner() != owner) return
        runCatching {
            if (staged != null) model.gw.dropPrepared124(staged) else model.gw.dropPending(message.id)
        }
    }
}
