package ru.garsario.garsario.core.realtime

import io.socket.client.Socket
import okhttp3.Call
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import ru.garsario.garsario.core.net.OriginRouting133
import ru.garsario.garsario.core.net.OriginSnapshot133

/**
 * The HTTP path of one socket: Engine.IO polling calls and the WebSocket go through a client pinned
 * to the origin the route selection chose, so one socket never mixes origins. The transport has its
 * own dispatcher, so stopping it cancels only this socket's calls.
 *
 * A stopped transport (its socket went inactive, or the socket is no longer the current one of its
 * session) refuses new calls with a cancelled call, which Engine.IO sees as a transport error, until
 * [restartStopped]; a retired one refuses them for good.
 */
internal class SocketHttpTransport133(
    base: OkHttpClient,
    initialOrigin: OriginSnapshot133,
    routing: OriginRouting133,
) {
    private val client = routing.install(base.newBuilder().dispatcher(Dispatcher()), pin = initialOrigin).build()
    private val lock = Any()
    private val webSockets = ArrayList<WebSocket>()
    private var current: () -> Boolean = { true }
    private var stopped = false
    private var retired = false

    val originSnapshot133: OriginSnapshot133? = initialOrigin

    val callFactory: Call.Factory = object : Call.Factory {
        override fun newCall(request: Request): Call =
            client.newCall(request).also { if (!admit()) it.cancel() }
    }

    val webSocketFactory: WebSocket.Factory = object : WebSocket.Factory {
        override fun newWebSocket(request: Request, listener: WebSocketListener): WebSocket {
            if (!admit()) return client.newWebSocket(request, listener).also { it.cancel() }
            val socket = client.newWebSocket(request, listener)
            synchronized(lock) { webSockets += socket }
            return socket
        }
    }

    /**
     * [current] tells whether [owner] is still the current socket of its session. A socket that goes
     * inactive (the server ended it, so it will not reconnect by itself) stops the transport.
     */
    fun bindLifecycle(owner: Socket, current: () -> Boolean) {
        synchronized(lock) { this.current = current }
        owner.on(Socket.EVENT_DISCONNECT) { if (!owner.isActive()) stop() }
    }

    fun restartStopped() {
        synchronized(lock) { if (!retired) stopped = false }
    }

    fun retire() {
        synchronized(lock) { retired = true }
        stop()
    }

    private fun admit(): Boolean {
        val check = synchronized(lock) {
            if (stopped || retired) return false
            current
        }
        // The predicate takes the service's locks, so it runs outside this one.
        if (check()) return true
        stop()
        return false
    }

    private fun stop() {
        val open = synchronized(lock) {
            stopped = true
            webSockets.toList().also { webSockets.clear() }
        }
        client.dispatcher.cancelAll()
        open.forEach(WebSocket::cancel)
    }
}
