/*
 * Handles a tap on a chat row: an open swipe is closed first, in selection mode the chat is
 * toggled, otherwise its route opens.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import ru.garsario.garsario.feature.chats.data.ChatSummary

internal class RowTapAction(
    private val rows: SwipeRows,
    private val selecting: Boolean,
    private val chat: ChatSummary,
    private val nav: NavHostController,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Returning here means a tap that closes a swiped row never also selects or opens the
        // chat.
        if (rows.anyOpen) {
            rows.closeAll()
            return
        }
        if (selecting) {
            selected.toggle(chat)
            return
        }
        nav.navigate(chatRoute(chat))
    }
}
