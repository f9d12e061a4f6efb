/*
 * Passes each recorded string straight to the view model's onRecorded handler.
 */
package ru.garsario.garsario.feature.statuses.ui

import kotlinx.coroutines.flow.FlowCollector

internal class StatusesViewModelRecordCollector(
    private val model: StatusesViewModel,
) : FlowCollector<String> {
    override suspend fun emit(recorded: String) {
        model.onRecorded(recorded)
    }
}
