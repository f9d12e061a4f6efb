/*
 * Renders one chat row of the share picker: it takes the summary at index, works out whether it is
 * picked from the current selection, and sends that summary through the view model on click.
 */
package ru.garsario.garsario.feature.share

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import ru.garsario.garsario.feature.chats.data.ChatSummary

@Composable
private fun ShareScreenChatItem(
    scope: LazyItemScope,
    index: Int,
    items: List<ChatSummary>,
    vm: ShareViewModel,
    selected: State<Set<String>>,
) {
    val summary = items[index]
    val isPicked = summary.isSelected(selected.value)
    // Keyed on vm and summary, so the same click lambda survives recompositions until either
    // changes.
    val onClick = remember(vm, summary) { { vm.send(summary) } }
    ChatPickRow(summary, isPicked, onClick)
}
