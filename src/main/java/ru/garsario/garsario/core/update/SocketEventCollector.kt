/*
 * Filters socket events down to app:update and starts the service's announcement handling for each
 * one.
 */
package ru.garsario.garsario.core.update

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

import ru.garsario.garsario.core.realtime.SocketEvent

/** Проверяет обновление, когда приходит событие app:update. */
class SocketEventCollector(private val service: UpdateService) : FlowCollector<SocketEvent> {
    override suspend fun emit(event: SocketEvent) {
        if (event.name != "app:update") return
        // Launched in the service scope so emit returns at once and the socket flow is not held
        // up.
        service.scope.launch { service.onAnnounced() }
    }
}
