/*
 * Handles a row's more button by first closing any swiped-open rows, then passing the chat to
 * menus.setMore.
 */
package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

internal class MoreAction(private val rows: SwipeRows, private val menus: ChatMenus, private val chat: ChatSummary) : () -> Unit {
    override fun invoke() {
        rows.closeAll()
        menus.setMore(chat)
    }
}
