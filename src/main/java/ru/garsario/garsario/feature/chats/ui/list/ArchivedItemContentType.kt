/*
 * Adapts a per-chat content type function to the index-based form that lazy lists use.
 */
package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

class ArchivedItemContentType(
    private val contentType: (ChatSummary) -> Any,
    private val items: List<ChatSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
