/*
 * Renders one chat of the archived list by giving ChatRow its preview, selected and favorite
 * flags, and callback objects built from this row's inputs. Taps, the more button, avatar taps and
 * anchor reports each go to a small action class, and remember keeps each instance across
 * recompositions until one of its listed keys changes.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import java.time.Instant
import ru.garsario.garsario.feature.chats.data.ChatSummary

@Composable
private fun ChatRowItem(
    chat: ChatSummary,
    now: Instant,
    colors: RowColors,
    rows: SwipeRows,
    selecting: Boolean,
    nav: NavHostController,
    menus: ChatMenus,
    openAvatar: (String, String, String, Boolean, () -> Unit) -> Unit,
    state: State<ArchivedChatsUiState>,
    selected: MutableState<Set<String>>,
) {
    val preview = chatPreview(chat, state.value.myId)
    // Both flags are read from the current state on each recomposition, so the row follows changes
    // to either set.
    val contains = chat.id in selected.value
    val contains1 = chat.id in state.value.favorites
    ChatRow(
        chat,
        preview,
        null,
        selected = contains,
        isFavorite = contains1,
        now,
        colors,
        onClick = remember(rows, selecting, chat, nav) { RowTapAction(rows, selecting, chat, nav, selected) },
        onMore = remember(rows, menus, chat) { MoreAction(rows, menus, chat) },
        onAvatarTap = remember(rows, selecting, chat, openAvatar, nav) {
            RowAvatarTap(rows, selecting, chat, openAvatar, selected, nav)
        },
        onAnchor = remember(menus, chat) { AnchorRecorder(menus, chat) },
    )
}
