package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonObject

import ru.garsario.garsario.core.realtime.SocketEvent

/** Realtime signaling channel used by calls. */
interface CallSignaling {
    val events: Flow<SocketEvent>
    val connected: Boolean

    fun emit(event: String, data: JsonObject)

    /**
     * Drop buffered events of one kind for a single room. By default the room is ignored and
     * every buffered event of that kind is dropped.
     */
    fun dropBuffered(event: String, roomId: String) {
        // Implementations without per-room buffers can keep this default, but it then drops the
        // event kind for every room.
        dropBuffered(event)
    }

    fun dropBuffered(event: String)
}
