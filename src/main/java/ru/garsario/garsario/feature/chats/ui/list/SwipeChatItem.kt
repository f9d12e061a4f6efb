/*
 * Builds the start and end swipe buttons for one chat and hands them, with the row content, to
 * SwipeRevealRow. The summary type picks which builders make the buttons and which action handler
 * receives the taps. Swiping is turned off while the list is in selection mode.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import java.time.Instant
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.ui.motion.motionItem

/** Swipeable chat row; channels and other chats get different start/end swipe actions. */
@Composable
internal fun LazyItemScope.SwipeChatItem(
	summary: ChatSummary,
	state: ChatsListUiState,
	rows: SwipeRows,
	colors: RowColors,
	actions: ChatsListActions,
	barColor: Color,
	now: Instant?,
) {
	// Channels get ChannelAction buttons. Other chats get SwipeKind buttons, and for them the
	// archived flag decides the start set.
	val startButtons = if (summary.type == "channel") {
		channelSwipeButtons(
			channelStartActions(summary),
			remember(actions, summary) { { action: ChannelAction -> actions.onChannelAction(action, summary) } },
		)
	} else {
		swipeButtons(
			startSwipe(summary, summary.archived),
			remember(actions, summary) { { kind: SwipeKind -> actions.onSwipe(kind, summary) } },
		)
	}
	// For chats that are not channels, callEndSwipe also takes the current user id. Each handler
	// is remembered with actions and summary as keys.
	val endButtons = if (summary.type == "channel") {
		channelSwipeButtons(
			channelEndActions(summary),
			remember(actions, summary) { { action: ChannelAction -> actions.onChannelAction(action, summary) } },
		)
	} else {
		swipeButtons(
			callEndSwipe(summary, state.myId),
			remember(actions, summary) { { kind: SwipeKind -> actions.onSwipe(kind, summary) } },
		)
	}

	// The row is keyed by the summary id. fullStart and fullEnd are both false, and barColor is
	// passed as the background.
	SwipeRevealRow(
		key = summary.id,
		rows = rows,
		start = startButtons,
		end = endButtons,
		modifier = motionItem(),
		enabled = !state.selecting,
		fullStart = false,
		fullEnd = false,
		background = barColor,
	) {
		SwipeRowContent(
			summary, state, now, colors, rows, actions,
		)
	}
}
