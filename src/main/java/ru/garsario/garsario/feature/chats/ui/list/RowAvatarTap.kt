/*
 * Handles a tap on a row's avatar with three exclusive outcomes checked in order: close
 * swiped-open rows, toggle the chat's selection, or open the avatar viewer.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import ru.garsario.garsario.feature.chats.data.ChatSummary

internal class RowAvatarTap(
    private val rows: SwipeRows,
    private val selecting: Boolean,
    private val chat: ChatSummary,
    private val openAvatar: (String, String, String, Boolean, () -> Unit) -> Unit,
    private val selected: MutableState<Set<String>>,
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        if (rows.anyOpen) {
            rows.closeAll()
            return
        }
        if (selecting) {
            selected.toggle(chat)
            return
        }
        // The avatar viewer gets an action that opens the chat itself.
        openAvatar(
            chat.peerId,
            chat.title.orEmpty(),
            chat.avatarUrl,
            chat.isDirect && !chat.peerBlocked,
            NavigateToChatAction(nav, chat),
        )
    }
}
