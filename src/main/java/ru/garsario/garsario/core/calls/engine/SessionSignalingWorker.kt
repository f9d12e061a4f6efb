/*
 * Gives one session a view of the coordinator's shared signaling connection. Incoming events are
 * filtered to this session's room, and dropBuffered without a room id defaults to the session
 * room. Emits and connection state pass through unchanged.
 */
package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.realtime.SocketEvent

class SessionSignalingWorker(
    private val coordinator: CallSessionCoordinator,
    private val session: CallSessionCoordinator.Session,
) : CallSignaling {
    private val delegate = coordinator.signaling

    /**
     * The filter flow is built once per worker, and the filtering runs anew on each collect.
     */
    override val events: Flow<SocketEvent> = RoomEventFilterFlow(coordinator.signaling.events, coordinator, session)

    override val connected get() = delegate.connected

    override fun dropBuffered(event: String) = coordinator.signaling.dropBuffered(event, session.room)

    override fun dropBuffered(event: String, roomId: String) = delegate.dropBuffered(event, roomId)

    override fun emit(event: String, data: JsonObject) = delegate.emit(event, data)
}
