package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatSummary

/** Тип содержимого элемента списка по его позиции. */
class ForwardSheetTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<ChatSummary>,
) : (Int) -> Any? {
    /**
     * Throws when pos falls outside items; contentType receives the ChatSummary.
     */
    override fun invoke(pos: Int): Any? =
        contentType(items[pos])
}
