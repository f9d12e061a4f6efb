/*
 * Calls refreshOwnCounters on the view model for every Unit signal it collects.
 */
package ru.garsario.garsario.feature.statuses.ui

import kotlinx.coroutines.flow.FlowCollector

internal class StatusesViewModelRefreshCollector(
    private val model: StatusesViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        model.refreshOwnCounters()
    }
}
