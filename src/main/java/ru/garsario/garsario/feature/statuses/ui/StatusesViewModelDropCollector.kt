/*
 * Forwards each emitted set of strings to dropReported and ignores what the set contains.
 */
package ru.garsario.garsario.feature.statuses.ui

import kotlinx.coroutines.flow.FlowCollector

internal class StatusesViewModelDropCollector(
    private val model: StatusesViewModel,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        model.dropReported()
    }
}
