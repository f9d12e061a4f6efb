/*
 * Computes the chat info section counters from the full message history and the set of starred
 * message ids.
 */
package ru.garsario.garsario.feature.chats.ui.info

import ru.garsario.garsario.feature.chats.data.ChatMessage

/** Счётчики разделов строим по полной истории. */
private fun chatInfoCounts(
    messages: List<ChatMessage>,
    starredIds: Set<String>,
): ChatInfoViewModel.Counts {
    val index = ChatInfoRules.index(messages)
    // The second counter takes only the media list of the starred subset.
    return ChatInfoViewModel.Counts(
        index.total,
        ChatInfoRules.starred(index, starredIds).media.size,
    )
}
