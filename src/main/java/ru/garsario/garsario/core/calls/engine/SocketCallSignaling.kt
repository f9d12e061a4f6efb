/*
 * Implements CallSignaling by passing every member through to the injected SocketService. events
 * and connected are read from the socket on every access, not once. emit and both dropBuffered
 * overloads forward their arguments unchanged. The class holds no state of its own.
 */
package ru.garsario.garsario.core.calls.engine

import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService

/**
 * Сигналинг звонков поверх [SocketService]: здесь только проброс вызовов.
 */
class SocketCallSignaling @Inject constructor(
    private val socket: SocketService,
) : CallSignaling {
    override val events: Flow<SocketEvent> get() = socket.events

    override val connected: Boolean get() = socket.isConnected

    override fun emit(event: String, data: JsonObject) = socket.emit(event, data)

    override fun dropBuffered(event: String) = socket.dropBuffered(event)

    override fun dropBuffered(event: String, roomId: String) = socket.dropBuffered(event, roomId)
}
