/*
 * Copies store availability into the service state and calls showStoreReady whenever a state
 * reports downloaded.
 */
package ru.garsario.garsario.core.update

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class StoreStateCollector(private val service: UpdateService) : FlowCollector<StoreUpdateState> {
    override suspend fun emit(state: StoreUpdateState) {
        service._state.update { it.copy(storeAvailable = state.available) }
        // Runs on every downloaded emission, so repeats call it again.
        if (state.downloaded) service.showStoreReady()
    }
}
