/*
 * Reacts to active flags: on each false, passes any stored deferred offer to the service's offer
 * with false.
 */
package ru.garsario.garsario.core.update

import kotlinx.coroutines.flow.FlowCollector

class DeferredOfferCollector(private val service: UpdateService) : FlowCollector<Boolean> {
    override suspend fun emit(active: Boolean) {
        // While active, any deferred offer stays stored.
        if (active) {
            return
        }
        service.deferredOffer?.let { info -> service.offer(info, false) }
    }
}
