/*
 * Forwards socket events to a downstream collector for one session, but holds back call events
 * that belong to other rooms.
 */
package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.realtime.SocketEvent

class RoomEventFilterCollector(
    private val collector: FlowCollector<SocketEvent>,
    private val coordinator: CallSessionCoordinator,
    private val session: CallSessionCoordinator.Session,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(value: SocketEvent) {
        // The room id is read from the room key, then roomId, then chatId. A payload that is not
        // an object gives null, and null never equals a non-null session room, so such call events
        // are dropped.
        val room = (value.data as? JsonObject)?.let {
            coordinator.text(it, "room") ?: coordinator.text(it, "roomId") ?: coordinator.text(it, "chatId")
        }
        // Non-call events always pass; call events only when they belong to this session's room.
        if (!value.name.startsWith("call:") || room == session.room) collector.emit(value)
    }
}
