/*
 * Renders one row of the chat message list as a lazy list item lambda, built once with the list,
 * state and callbacks it needs. For an index, it looks up the row and tracks whether that row is
 * laid out in the viewport. It wraps the row in a Box that can animate its entry, movement and
 * exit. It then chooses among a day header, a placeholder for reported messages, a message bubble,
 * a typing indicator and a loader for older messages.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import ru.garsario.garsario.feature.safety.data.ReportKeys
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.ui.ReportedMessagePlaceholder

/**
 * Content of a single row of the chat message list.
 */
private class ChatItemContent(
    private val items: List<ChatRow>,
    private val listState: LazyListState,
    private val animateRows: Boolean,
    private val colors: BubbleColors,
    private val state: ChatUiState,
    private val reported: Set<String>,
    private val myId: String,
    private val selecting: Boolean,
    private val maxBubbleWidth: Dp,
    private val actions: BubbleActions,
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * The LazyItemScope receiver arrives as the first parameter, and i indexes items directly, so
     * an index outside items throws.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i]
        // Whether this row is currently laid out in the list viewport.
        val youtubeVisible by remember(listState, row.key) {
            // derivedStateOf rereads layoutInfo on scroll but notifies readers only when the
            // boolean flips, so the row does not recompose every frame; keying remember on row.key
            // rebuilds it when the index holds a different row.
            derivedStateOf { listState.layoutInfo.visibleItemsInfo.any { it.key == row.key } }
        }
        // animateItem is a LazyItemScope extension, so it resolves only inside this receiver.
        with(scope) {
        // With animateRows false all three specs are null and the row appears, moves and leaves
        // instantly; otherwise fade-out takes 160 ms against 200 ms for fade-in and placement.
        Box(
            modifier = Modifier.animateItem(
                fadeInSpec = if (animateRows) tween(200) else null,
                placementSpec = if (animateRows) tween(200) else null,
                fadeOutSpec = if (animateRows) tween(160) else null,
            ),
        ) {
            // Typing rows show sender names only when the chat type is not "direct" and the direct
            // flag is false; either marker hides names.
            when (row) {
                is ChatRow.Day -> DayHeader(row, selecting, actions)
                is ChatRow.Message ->
                    if (ReportKeys.key(ReportTargetType.Message, row.message.id) in reported) {
                        // A message whose report key is in reported is replaced entirely, so none
                        // of its bubble, actions or highlight are shown.
                        ReportedMessagePlaceholder()
                    } else {
                        // The highlight applies only while highlightOn is set and this message's
                        // id matches highlightId.
                        MessageRowItem(
                            row = row,
                            chat = state.info,
                            myId = myId,
                            selecting = selecting,
                            highlighted = state.highlightOn && row.message.id == state.highlightId,
                            colors = colors,
                            maxBubbleWidth = maxBubbleWidth,
                            actions = actions,
                            videoNoticeVisible = youtubeVisible,
                        )
                    }
                is ChatRow.Typing -> TypingRow(
                    sender = row,
                    colors = colors,
                    showNames = state.info.type != "direct" && !state.info.direct,
                )
                // Loader is matched by equality, not by type.
                ChatRow.Loader -> OlderLoader()
            }
        }
        }
    }
}
