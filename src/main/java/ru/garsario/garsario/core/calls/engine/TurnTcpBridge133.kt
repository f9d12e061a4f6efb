/*
 * Tunnels WebRTC's TURN-over-TCP traffic through a WebSocket relay. The constructor binds a
 * loopback listener, and a daemon thread accepts its connections. connect opens one authorised
 * WebSocket per accepted socket. From then on one thread pumps socket bytes up as binary frames,
 * and onMessage writes frames back down. The shared set open tracks live sockets so that close can
 * shut them all. epochOk is checked on accept and on every upstream read.
 */
package ru.garsario.garsario.core.calls.engine

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import ru.garsario.garsario.core.api.TokenSnapshot

/**
 * Returns the origin only when it exactly matches the expected https host on port 443, with no
 * userinfo, root path, no query and no fragment. Any difference, or null input, yields null.
 */
internal fun trustedTurnRelayOrigin133(origin: HttpUrl?): HttpUrl? =
    origin?.takeIf {
        it.scheme == "https" &&
            it.host == "relay.example" &&
            it.port == 443 &&
            it.username.isEmpty() &&
            it.password.isEmpty() &&
            it.encodedPath == "/" &&
            it.query == null &&
            it.fragment == null
    }

/**
 * TURN over TCP through the relay origin: a loopback TCP server that WebRTC reaches as [localIce];
 * each accepted connection is carried as binary frames of an authorised WebSocket to
 * `<origin>/turn-tcp?target=host:port`. Valid only while [epochOk] holds.
 */
internal class TurnTcpBridge133 @Throws(IOException::class) constructor(
    private val http: OkHttpClient,
    private val origin: HttpUrl,
    turn: IceServerSpec,
    private val epochOk: () -> Boolean,
    private val tokens: () -> TokenSnapshot?,
    private val refresh: (TokenSnapshot) -> TokenSnapshot?,
) {
    /**
     * Uses the first URL matching turn: or turns:, taking everything up to the first '?'. A value
     * without a colon gets the default port, so "turns:h?transport=tcp" gives "h:3478". If no URL
     * matches, the constructor throws.
     */
    private val target: String = turn.urls.firstNotNullOfOrNull { url ->
        Regex("^turns?:([^?]+)").find(url)?.groupValues?.get(1)?.let { if (':' in it) it else "$it:3478" }
    } ?: throw IOException("no TURN target")
    /**
     * Port 0 picks a free ephemeral port, and the backlog is 8. Binding to the loopback address
     * keeps the listener local to the device.
     */
    private val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
    @Volatile private var closed = false
    /**
     * Holds every socket between accept and drop. It is shared by the accept thread, the pump
     * threads and OkHttp callbacks, hence the synchronized wrapper.
     */
    private val open = java.util.Collections.synchronizedSet(HashSet<Socket>())

    val localIce = IceServerSpec(
        urls = listOf("turn:127.0.0.1:${server.localPort}?transport=tcp"),
        username = turn.username,
        credential = turn.credential,
    )

    /**
     * accept throws once close() shuts the server, which ends the loop. Sockets accepted while
     * epochOk is false are closed at once.
     */
    init {
        thread(name = "turn-bridge", isDaemon = true) {
            while (!closed) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                if (!epochOk()) { socket.close(); continue }
                open += socket
                connect(socket, retried = false)
            }
        }
    }

    private fun connect(socket: Socket, retried: Boolean) {
        val sent = tokens() ?: run { socket.close(); return }
        // The WebSocket target is origin plus /turn-tcp, with the TURN host:port as the target
        // query parameter.
        val url = origin.newBuilder().addPathSegment("turn-tcp").addQueryParameter("target", target).build()
        val request = Request.Builder().url(url).header("Authorization", "Bearer ${sent.access}").build()
        http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // This runs on a new thread because the blocking socket reads must not hold up
                // OkHttp's callback thread. Reads stop on EOF, an IOException or a failed epochOk
                // check. After that the WebSocket is closed normally with code 1000.
                thread(name = "turn-bridge-up", isDaemon = true) {
                    val buf = ByteArray(16 * 1024)
                    try {
                        val input = socket.getInputStream()
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0 || !epochOk()) break
                            webSocket.send(buf.toByteString(0, n))
                        }
                    } catch (_: IOException) {
                    }
                    webSocket.close(1000, null)
                    drop(socket)
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // If the local socket can no longer be written, the WebSocket is cancelled rather
                // than closed gracefully.
                try { socket.getOutputStream().write(bytes.toByteArray()) } catch (_: IOException) { webSocket.cancel(); drop(socket) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = drop(socket)

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(socket)

            // The retry reuses the same accepted socket and reads tokens() again for the new
            // request.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // One retry with refreshed tokens after a 401; any other failure closes the socket.
                if (response?.code == 401 && !retried && refresh(sent) != null) connect(socket, retried = true)
                else drop(socket)
            }
        })
    }

    private fun drop(socket: Socket) {
        open -= socket
        try { socket.close() } catch (_: IOException) {}
    }

    fun close() {
        closed = true
        try { server.close() } catch (_: IOException) {}
        // The copy is taken under the set's lock because drop removes from the set while we
        // iterate. Iterating a synchronized set needs manual locking.
        synchronized(open) { open.toList() }.forEach { drop(it) }
    }
}
