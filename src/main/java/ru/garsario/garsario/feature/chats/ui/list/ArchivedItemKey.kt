/*
 * Adapts a per-chat key function to index-based lookup; the index must be within items.
 */
package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

class ArchivedItemKey(
    private val key: (ChatSummary) -> Any,
    private val items: List<ChatSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
