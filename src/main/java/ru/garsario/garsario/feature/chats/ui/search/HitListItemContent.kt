/*
 * Draws one message-search hit as a clickable row in a lazy list, then a divider unless it is the
 * last row and no further page remains.
 */
package ru.garsario.garsario.feature.chats.ui.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.time.Instant

class HitListItemContent(
    private val items: List<MessageSearchHit>,
    private val state: MessageSearchUiState,
    private val now: Instant?,
    private val onOpen: (MessageSearchHit) -> Unit,
) {
    /**
     * Needs now to be set before composing, since it is force-unwrapped, and index must fall
     * within items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val hit = items[index]
        // A click passes the captured hit to onOpen.
        HitRow(
            hit = hit,
            query = state.query,
            now = now!!,
            onClick = { onOpen(hit) },
        )
        // No divider only after the last row when there are no more pages.
        if (index < state.items.lastIndex || state.nextBefore != null) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 82.dp),
            )
        }
    }
}
