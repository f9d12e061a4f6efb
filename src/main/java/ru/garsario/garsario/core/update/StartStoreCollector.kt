package ru.garsario.garsario.core.update

import kotlinx.coroutines.flow.FlowCollector

/** Идёт ли звонок. Во время разговора обновление копится, но не ставится — ставится, когда звонок закончится. */
internal class StartStoreCollector(private val service: UpdateService) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Acts only when a call ends. Clearing the flag before offering means a deferred offer
        // fires once.
        if (!value && service.storeDeferred) {
            service.storeDeferred = false
            service.offerStore(false)
        }
        if (!value && service.store.state.value.downloaded) {
            service.showStoreReady()
        }
    }
}
