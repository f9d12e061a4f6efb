/*
 * A cold flow: each collect subscribes to the upstream socket events through a new
 * RoomEventFilterCollector bound to one session. Every collector therefore gets its own
 * room-filtered stream.
 */
package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.core.realtime.SocketEvent

class RoomEventFilterFlow(
    private val upstream: Flow<SocketEvent>,
    private val coordinator: CallSessionCoordinator,
    private val session: CallSessionCoordinator.Session,
) : Flow<SocketEvent> {
    override suspend fun collect(collector: FlowCollector<SocketEvent>) {
        upstream.collect(RoomEventFilterCollector(collector, coordinator, session))
    }
}
