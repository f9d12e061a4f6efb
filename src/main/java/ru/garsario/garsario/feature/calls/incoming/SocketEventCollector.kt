/*
 * Routes call socket events to IncomingCalls by event name, passing along the event's data
 * payload.
 */
package ru.garsario.garsario.feature.calls.incoming

import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.core.realtime.SocketEvent

/** Разбор событий сокета о звонках: `call:ongoing` и `call:cancelled`. */
internal class SocketEventCollector(
    private val calls: IncomingCalls,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(event: SocketEvent) {
        // Names must match exactly; every other event name falls through and is ignored.
        when (event.name) {
            "call:ongoing" -> calls.onSocketOngoing(event.data)
            "call:cancelled" -> calls.onSocketCancelled(event.data)
        }
    }
}
