/*
 * Builds the row at an index as a PendingContentCard; approve calls decideContent with true at
 * once, reject writes an OfContent target into confirm.
 */
package ru.garsario.garsario.feature.moderation.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.garsario.garsario.feature.moderation.data.PendingContent

// Row content for one pending content entry; rejecting only asks for confirmation first.
internal class PendingContentItem(
    private val items: List<PendingContent>,
    private val vm: AdminModerationViewModel,
    private val state: State<AdminModerationUiState>,
    private val confirm: MutableState<RejectTarget?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws; scope is unused.
        val c = items[index]
        PendingContentCard(
            content = c,
            busy = c.id in state.value.busy,
            onApprove = { vm.decideContent(c, true) },
            onReject = { confirm.value = RejectTarget.OfContent(c) },
        )
    }
}
