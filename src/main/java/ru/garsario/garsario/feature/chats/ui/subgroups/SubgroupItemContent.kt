/*
 * Draws one lazy-list row by index. It looks up the chat summary in items, wraps onOpen in a
 * remembered callback and passes both to SubgroupRow. An indented divider follows unless the index
 * is the last index of state.subgroups.
 */
package ru.garsario.garsario.feature.chats.ui.subgroups

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.chats.data.ChatSummary

internal class SubgroupItemContent(
  private val items: List<ChatSummary>,
  private val onOpen: (ChatSummary) -> Unit,
  private val state: SubgroupsUiState,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val summary: ChatSummary
    summary = this@SubgroupItemContent.items.get(index)
    // Keyed on both the callback and the summary, so the lambda is rebuilt only when one of them
    // changes and SubgroupRow gets the same instance across recompositions.
    val open = remember(this@SubgroupItemContent.onOpen, summary) {
      { this@SubgroupItemContent.onOpen(summary) }
    }
    SubgroupRow(summary, open)
    // Divider only between rows, not after the last one
    if (index < this@SubgroupItemContent.state.subgroups.lastIndex) {
      HorizontalDivider(modifier = Modifier.padding(start = 72.dp))
    }
  }
}
