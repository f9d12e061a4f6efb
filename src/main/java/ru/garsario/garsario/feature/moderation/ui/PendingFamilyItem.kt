/*
 * Builds the row at an index as a PendingFamilyCard; approve calls decideFamily with true at once,
 * reject writes an OfFamily target into confirm.
 */
package ru.garsario.garsario.feature.moderation.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.garsario.garsario.feature.moderation.data.PendingFamily

// Row content for one pending family; rejecting only asks for confirmation first.
internal class PendingFamilyItem(
    private val items: List<PendingFamily>,
    private val vm: AdminModerationViewModel,
    private val state: State<AdminModerationUiState>,
    private val confirm: MutableState<RejectTarget?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws; scope is unused.
        val f = items[index]
        PendingFamilyCard(
            family = f,
            busy = f.id in state.value.busy,
            onApprove = { vm.decideFamily(f, true) },
            onReject = { confirm.value = RejectTarget.OfFamily(f) },
        )
    }
}
