/*
 * Resets call_invite_result to null in the entry's saved state before handing a non-null result to
 * onInviteClosed. Null values are ignored.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.navigation.NavBackStackEntry
import kotlinx.coroutines.flow.FlowCollector

internal class InviteResultCollector(
    private val entry: NavBackStackEntry,
    private val vm: CallScreenViewModel,
) : FlowCollector<Boolean?> {
    override suspend fun emit(value: Boolean?) {
        if (value != null) {
            entry.savedStateHandle.set("call_invite_result", null)
            vm.onInviteClosed(value)
        }
    }
}
