/*
 * Watches a logged-in flag and asks the coordinator to hang up each time the flag arrives as
 * false.
 */
package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.flow.FlowCollector

internal class LoggedInCollector(private val coordinator: CallSessionCoordinator) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) { coordinator.hangUpForLogout() }
    }
}
