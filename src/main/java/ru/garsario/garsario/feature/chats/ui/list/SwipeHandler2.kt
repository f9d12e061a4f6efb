/*
 * Binds one chat with its menus, row calls and archived-chats view model, so each swipe kind
 * reported for that row reaches onSwipe.
 */
package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

private class SwipeHandler2(
    private val chat: ChatSummary,
    private val menus: ChatMenus,
    private val rowCalls: ChatRowCalls,
    private val vm: ArchivedChatsViewModel,
) : (SwipeKind) -> Unit {
    override fun invoke(it: SwipeKind) {
        onSwipe(menus, rowCalls, vm, it, chat)
    }
}
