/*
 * Renders a channel summary as a ChatRow with no highlight and selection off, and wires its open
 * and menu callbacks to the list actions.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.time.Instant
import ru.garsario.garsario.feature.chats.data.ChatSummary

@Composable
internal fun LazyItemScope.ChannelRowItem(
	summary: ChatSummary,
	state: ChatsListUiState,
	colors: RowColors,
	actions: ChatsListActions,
	now: Instant,
) {
	// Callbacks are remembered with actions and summary as keys, so recompositions pass the same
	// instances until either changes; toggling selection does nothing.
	ChatRow(
		summary = summary,
		preview = chatPreview(summary, state.myId),
		highlight = null,
		selected = false,
		selectable = false,
		now = now,
		colors = colors,
		onOpenMenu = remember(actions, summary) { chatMenuAction(actions, summary) },
		onToggleSelect = remember { {} },
		onOpen = remember(actions, summary) { OpenChatAction(actions, summary) },
	)
}
