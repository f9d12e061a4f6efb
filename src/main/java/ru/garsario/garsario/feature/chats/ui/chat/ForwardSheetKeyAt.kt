/*
 * Gives the list key for a position by passing the chat at that index to key.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatSummary

/** Ключ элемента списка по его позиции. */
class ForwardSheetKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<ChatSummary>,
) : (Int) -> Any? {
    override fun invoke(pos: Int): Any? =
        key(items[pos])
}
