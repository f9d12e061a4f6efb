/*
 * Draws a chat's rows bottom-up in a reversed lazy column, picking a composable for each row kind:
 * loader, day separator, typing indicator or message bubble. Per-bubble flags come from
 * ChatUiState (selection, details, highlight), the optional reported set and the list's scroll
 * position.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.motion.localUiMotionEnabled

@Composable
fun MessageList(
    rows: List<ChatRow>,
    listState: LazyListState,
    state: ChatUiState,
    colors: BubbleColors,
    maxBubbleWidth: Dp,
    actions: BubbleActions,
    reported: Set<String> = emptySet(),
) {
    // When state.me is null, a bubble counts as the user's own only if its senderId also equals
    // null.
    val me = state.me?.id
    val selectionMode = state.selectionMode
    // Bubbles animate in only when motion is enabled and the latest page is not loading.
    val entranceOn = localUiMotionEnabled.current && !state.loadingLatest
    // With reverseLayout, rows[0] sits at the bottom edge, so rows are expected newest first.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(top = 6.dp, bottom = 42.dp),
        reverseLayout = true,
    ) {
        // Stable keys let the list keep each row's state and scroll position as rows are inserted;
        // contentType groups rows so composition is reused only between rows of the same kind,
        // with call messages kept apart from other messages.
        items(
            rows,
            key = { it.key },
            contentType = { row ->
                when (row) {
                    is ChatRow.Message -> if (row.message.type == "call") 1 else 0
                    is ChatRow.Day -> 2
                    // Loader is matched by equality, not with is, so it is a single object rather
                    // than a class.
                    ChatRow.Loader -> 3
                    is ChatRow.Typing -> 4
                }
            },
        ) { row ->
            when (row) {
                // The when has no else branch, so adding a ChatRow kind will not compile until
                // both whens handle it.
                ChatRow.Loader -> LoaderRow()
                is ChatRow.Day -> DaySeparator(row.label)
                is ChatRow.Typing -> TypingRow()
                is ChatRow.Message -> MessageBubble(
                    message = row.message,
                    me = row.message.senderId == me,
                    selectionMode = selectionMode,
                    selected = row.message.id in state.selection,
                    maxBubbleWidth = maxBubbleWidth,
                    colors = colors,
                    animate = entranceOn,
                    actions = actions,
                    details = row.message.id in state.messageDetails,
                    highlight = row.message.id == state.highlightId,
                    // Today's date is hidden on bubbles near the newest end of the list.
                    hideTodayDate = row.message.dayLabel == state.todayLabel &&
                        listState.firstVisibleItemIndex < 3,
                    reported = row.message.id in reported,
                )
            }
        }
    }
}
