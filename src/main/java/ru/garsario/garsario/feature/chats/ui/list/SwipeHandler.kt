/*
 * Adapts a row's swipe callback by forwarding the SwipeKind, with this instance's chat, menus, row
 * calls and view model, to onSwipe.
 */
package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

private class SwipeHandler(
    private val chat: ChatSummary,
    private val menus: ChatMenus,
    private val rowCalls: ChatRowCalls,
    private val vm: ArchivedChatsViewModel,
) : (SwipeKind) -> Unit {
    override fun invoke(it: SwipeKind) {
        onSwipe(menus, rowCalls, vm, it, chat)
    }
}
