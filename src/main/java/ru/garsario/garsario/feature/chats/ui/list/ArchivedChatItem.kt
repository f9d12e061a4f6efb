/*
 * Renders one row of the archived chat list. It looks up the chat by index, builds start and end
 * swipe actions for it and wraps the row content in a SwipeRevealRow. Because it is a composable
 * function object over (LazyItemScope, Int), it can be passed wherever a lazy list expects indexed
 * item content.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

import java.time.Instant

import ru.garsario.garsario.feature.chats.data.ChatSummary

class ArchivedChatItem(
    private val items: List<ChatSummary>,
    private val menus: ChatMenus,
    private val rowCalls: ChatRowCalls,
    private val vm: ArchivedChatsViewModel,
    private val selecting: Boolean,
    private val rows: SwipeRows,
    private val state: State<ArchivedChatsUiState>,
    private val now: Instant,
    private val colors: RowColors,
    private val nav: NavHostController,
    private val openAvatar: (ChatSummary, Boolean, Boolean, Boolean, Boolean) -> Unit,
    private val selected: MutableState<ChatSummary?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be within items, or this throws; the chat id becomes the swipe row key.
        val c = items[i]
        val key = c.id
        val s = state.value
        val startSwipe = startSwipe(c, true)

        // Обработчики свайп-действий запоминаются по меню, вызовам, модели и чату.
        val startActions = swipeButtons(
            startSwipe,
            remember(menus, rowCalls, vm, c) { ArchivedStartSwipeAction(c, menus, rowCalls, vm) },
        )
        // End-side actions depend on the current user id, read from the state snapshot taken for
        // this composition.
        val endSwipe = callEndSwipe(c, s.myId)
        val endActions = swipeButtons(
            endSwipe,
            remember(menus, rowCalls, vm, c) { ArchivedEndSwipeAction(c, menus, rowCalls, vm) },
        )
        // A quick end swipe does not trigger an action, and content padding is turned off while
        // selecting.
        SwipeRevealRow(
            key = key,
            rows = rows,
            startActions = startActions,
            endActions = endActions,
            modifier = scope.animateItem(Modifier),
            contentHorizontalPadding = !selecting,
            triggerEndAtQuickSwipe = false,
        ) {
            ArchivedRowContent(c, now, colors, rows, selecting, nav, menus, openAvatar, state, selected)
        }
    }
}
