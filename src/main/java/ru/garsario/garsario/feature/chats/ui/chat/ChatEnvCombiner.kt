/*
 * Packs a chat list, section unread counts, a call summary, a string and a string map into one
 * ChatViewModel.Env, keeping that argument order.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.core.calls.CallSummary
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.reads.data.SectionUnread

internal class ChatEnvCombiner {
    operator fun invoke(
        list: List<ChatSummary>,
        unread: SectionUnread,
        summary: CallSummary,
        s: String,
        map: Map<String, String>,
    ) = ChatViewModel.Env(list, unread, summary, s, map)
}
