/*
 * Passes each emitted Dp to the current reportClearance lambda. The lambda is read from State on
 * every emission, so a replaced callback takes effect.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.flow.FlowCollector

private class ReportClearanceCollector(
    private val reportClearance: State<(Dp) -> Unit>,
) : FlowCollector<Dp> {
    override suspend fun emit(value: Dp) {
        reportClearance.value(value)
    }
}
