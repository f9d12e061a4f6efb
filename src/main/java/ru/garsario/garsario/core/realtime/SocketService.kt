/*
 * Keeps one socket.io connection for each auth epoch. connect picks an origin through routing133,
 * or takes the current snapshot when routing is off, and connectOnRoute133 then builds or reuses
 * the socket. Incoming frames are published as SocketEvent values, and outgoing emits are buffered
 * until handoff133 writes them on the Engine.IO event thread. Every path that needs both monitors
 * takes tokens084 (or lock when there is no storage) first and lock second. Socket callbacks act
 * only through withCurrentConnection084, so frames from a replaced socket or an older epoch are
 * dropped.
 */
package ru.garsario.garsario.core.realtime

import org.json.JSONObject
import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.thread.EventThread
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.json.JsonElement
import okhttp3.OkHttpClient
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.net.OriginRouting133
import ru.garsario.garsario.core.net.OriginSnapshot133

/**
 * Only a JSONObject with a non-blank "room" yields a value. optString returns an empty string for
 * a missing key, so {"room":"a"} gives "a", while {} or a non-object gives null.
 */
fun bufferedCallRoom(payload: Any?): String? =
    (payload as? JSONObject)
        ?.optString("room")
        ?.takeIf { room -> room.isNotBlank() }

// Realtime-мост на io.socket-клиенте.
@Singleton
class SocketService @Inject constructor(
    @Named("bare") private val bare: OkHttpClient,
    private val tokens084: TokenStorage? = null,
    private val routing133: OriginRouting133 = OriginRouting133.directOnly,
) : SocketConnectionState {
    /**
     * tryEmit never suspends the socket thread. Past 512 undelivered events the oldest are lost,
     * and with no replay, events emitted while nobody collects are not kept.
     */
    private val _events = MutableSharedFlow<SocketEvent>(extraBufferCapacity = 512, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: SharedFlow<SocketEvent> = _events
    /**
     * Carries no data: collectors re-read isConnected after each signal.
     */
    private val _connectionChanges = MutableSharedFlow<Unit>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val connectionChanges: Flow<Unit> = _connectionChanges
    /**
     * Volatile because isConnected reads it without a lock. It is written only while lock is held.
     */
    @Volatile private var socket: Socket? = null
    private val lock = Any()
    /**
     * Access token the current socket was built with. It is compared with the stored token to
     * decide whether the socket must be rebuilt.
     */
    private var token: String? = null
    private var originEpoch084: Long? = null
    /**
     * Ensures socket:connected is published once per connection. It is cleared on disconnect and
     * on socket replacement.
     */
    @Volatile private var announced = false
    /**
     * Epoch and token of a connect requested while no socket exists. The init collector uses it to
     * start the first connection when a usable snapshot arrives; it is cleared once a socket is
     * installed or on disconnect.
     */
    private var firstRoute134: FirstRoute134? = null
    private var routeJob133: Job? = null
    private var routeEpoch133: Long? = null
    /**
     * Identity marker of the latest route selection. A finishing job touches shared fields only
     * while the marker is still its own, so an older job cannot overwrite a newer attempt.
     */
    private var routeAttempt134: Any? = null
    private var httpTransport133: SocketHttpTransport133? = null
    /**
     * SupervisorJob keeps the snapshot collector running when a route job fails or is cancelled.
     */
    private val routeScope133 = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Исходящие события: до появления сокета и пока сокет не подключён.
    private val beforeSocket = ArrayList<Pair<String, Any?>>()
    /**
     * Holds emits made while a socket of the owner's epoch exists, whether connected or not.
     * Capped at OFFLINE_LIMIT.
     */
    private val whileOffline = ArrayList<Pair<String, Any?>>()
    // Auth-эпоха, к которой относится буфер исходящих.
    private var pendingEpoch084: Long? = null
    /**
     * Socket and epoch whose connect still has to be announced by the next handoff.
     */
    private var pendingConnection133: Pair<Socket, Long?>? = null
    /**
     * Prevents queuing more than one handoff when flushes repeat.
     */
    private var handoffScheduled133 = false

    /**
     * Counts recovery attempts since the last confirmed ready. Recovery is refused once it reaches
     * STOPPED_RECOVERY_LIMIT126.
     */
    private var stoppedRecoveryAttempts126 = 0
    /**
     * nanoTime of the last recovery attempt, used to keep attempts at least five seconds apart.
     */
    private var lastStoppedRecovery126: Long? = null

    /**
     * Each snapshot either starts the first connection waiting for a route, or yields a token for
     * reconnecting a down socket that sits on another origin. That token is used only after both
     * monitors are released.
     */
    init {
        if (routing133.isEnabled()) {
            routeScope133.launch {
                routing133.snapshots.collect { snapshot ->
                    val reconnectToken = synchronized(tokens084 ?: lock) {
                        val storedTokens = tokens084?.snapshot()
                        synchronized(lock) {
                            val waiting = firstRoute134
                            // Requires no socket, a waiting first connect, a positive generation,
                            // and a snapshot that is still current. With storage, it also requires
                            // an access token in the waiting epoch.
                            if (socket == null && waiting != null && snapshot.generation > 0L &&
                                routing133.currentSnapshot() == snapshot &&
                                (
                                    tokens084 == null ||
                                        (storedTokens?.access != null && storedTokens.epoch == waiting.epoch)
                                    )
                            ) {
                                // Первое подключение ждало выбора маршрута;
                                // продолжаем только на той же auth-эпохе.
                                routeAttempt134 = null
                                // A running selection is cancelled because this snapshot already
                                // answers it.
                                routeJob133?.cancel()
                                routeJob133 = null
                                routeEpoch133 = null
                                // Prefers the token now in storage over the one remembered with
                                // the request.
                                connectOnRoute133(storedTokens?.access ?: waiting.access, snapshot)
                                null
                            } else {
                                val transport = httpTransport133
                                // A connected socket keeps its origin. Only a down socket whose
                                // transport points elsewhere triggers a reconnect.
                                if (transport != null && !isConnected &&
                                    transport.originSnapshot133?.origin != snapshot.origin
                                ) {
                                    // Неподключённый сокет висит на другом origin —
                                    // переподключаемся по новому маршруту.
                                    tokens084?.accessToken() ?: token
                                } else {
                                    null
                                }
                            }
                        }
                    }
                    if (reconnectToken != null) {
                        connect(reconnectToken)
                    }
                }
            }
        }
    }

    override val isConnected: Boolean get() = socket?.connected() == true

    // Выполняет block только для текущего сокета текущей auth-эпохи.
    private fun <T> withCurrentConnection084(
        candidate: Socket,
        candidateEpoch: Long?,
        block: () -> T,
    ): T? = synchronized(tokens084 ?: lock) {
        val storedTokens = tokens084?.snapshot()
        if (tokens084 != null &&
            (storedTokens?.access == null || storedTokens.epoch != candidateEpoch)
        ) {
            return@synchronized null
        }
        synchronized(lock) {
            if (socket !== candidate || originEpoch084 != candidateEpoch) {
                null
            } else {
                block()
            }
        }
    }

    /**
     * Every incoming frame passes this check, so late frames from a replaced socket never reach
     * events. Each event carries the epoch of the socket that received it.
     */
    private fun publish084(candidate: Socket, candidateEpoch: Long?, name: String, data: JsonElement) {
        withCurrentConnection084(candidate, candidateEpoch) {
            _events.tryEmit(SocketEvent.of(name, data, candidateEpoch))
        }
    }

    /**
     * Ignored when storage holds a different token. It returns early if the socket is already
     * connected in the stored epoch or a selection for that epoch is running. Otherwise it cancels
     * the older selection and starts a new one.
     */
    fun connect(accessToken: String) {
        if (!routing133.isEnabled()) {
            connectOnRoute133(accessToken, routing133.currentSnapshot())
            return
        }
        synchronized(tokens084 ?: lock) {
            val storedTokens = tokens084?.snapshot()
            if (tokens084 != null &&
                (storedTokens?.access == null || storedTokens.access != accessToken)
            ) {
                return
            }
            synchronized(lock) {
                if (socket == null) {
                    // Remembered so the init collector can start this connection if a snapshot
                    // arrives before select returns.
                    firstRoute134 = FirstRoute134(storedTokens?.epoch, accessToken)
                }
                val currentSocket = socket
                if (currentSocket?.connected() == true && originEpoch084 == storedTokens?.epoch) {
                    return
                }
                // Идущий выбор маршрута в той же auth-эпохе не перезапускается.
                routeJob133?.let { active ->
                    if (active.isActive && routeEpoch133 == storedTokens?.epoch) return
                }
                routeJob133?.cancel()
                routeEpoch133 = storedTokens?.epoch
                val job = Any()
                routeAttempt134 = job
                val capturedEpoch = storedTokens?.epoch
                routeJob133 = routeScope133.launch {
                    try {
                        val selected = try {
                            // An IOException ends this attempt without touching the socket. A
                            // later connect call starts another attempt.
                            routing133.select()
                        } catch (_: IOException) {
                            // Маршрут не выбран — подключение не начинаем.
                            return@launch
                        }
                        coroutineContext.ensureActive()
                        synchronized(tokens084 ?: lock) {
                            synchronized(lock) {
                                // A newer attempt or a disconnect replaced the marker, so this
                                // result is stale.
                                if (routeAttempt134 !== job || coroutineContext[Job]?.isActive != true) return@launch
                                val freshTokens = tokens084?.snapshot()
                                // The session must still hold an access token in the exact epoch
                                // captured at launch. A null captured epoch also aborts.
                                if (tokens084 != null &&
                                    (
                                        freshTokens?.access == null ||
                                            capturedEpoch == null ||
                                            freshTokens.epoch != capturedEpoch
                                        )
                                ) return@launch
                                val sessionToken = freshTokens?.access
                                    ?: firstRoute134?.access
                                    ?: accessToken
                                connectOnRoute133(sessionToken, selected)
                            }
                        }
                    } finally {
                        // Clears the bookkeeping only for its own attempt, so a newer attempt
                        // keeps its job and epoch.
                        synchronized(tokens084 ?: lock) {
                            synchronized(lock) {
                                if (routeAttempt134 === job) {
                                    routeAttempt134 = null
                                    routeJob133 = null
                                    routeEpoch133 = null
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reuses the installed socket only if it belongs to the current epoch, its token matches or it
     * is connected, and its origin equals the selected one; anything else rebuilds it on the
     * selected origin. Example: a disconnected socket built with an older token is rebuilt, while
     * a connected socket on the same origin is just kept up.
     */
    private fun connectOnRoute133(accessToken: String, selected: OriginSnapshot133) {
        synchronized(tokens084 ?: lock) {
            val storedTokens = tokens084?.snapshot()
            if (tokens084 != null &&
                (storedTokens?.access == null || storedTokens.access != accessToken)
            ) {
                return
            }
            val currentTokenEpoch = storedTokens?.epoch
            synchronized(lock) {
                // Неподключённый сокет со сменившимся access-токеном
                // пересоздаётся.
                if (socket != null && originEpoch084 == currentTokenEpoch) {
                    // Without a transport the selected origin is assumed, which counts as the same
                    // origin.
                    val currentOrigin = httpTransport133?.originSnapshot133?.origin
                        ?: selected.origin
                    if (token == accessToken || socket?.connected() == true) {
                        if (currentOrigin == selected.origin) {
                            // Тот же origin: достаточно поднять уже созданный сокет.
                            ensurePinnedConnected133()
                            return
                        }
                    }
                }
                // Счётчики восстановления переживают пересоздание сокета только
                // в той же auth-эпохе.
                val preserveStoppedRecovery = originEpoch084 == currentTokenEpoch
                // Example: two recovery attempts in epoch 7 are still counted after a rebuild in
                // epoch 7, but reset to zero in epoch 8.
                val stoppedAttempts = if (preserveStoppedRecovery) stoppedRecoveryAttempts126 else 0
                val lastStoppedRecovery = if (preserveStoppedRecovery) lastStoppedRecovery126 else null
                disconnectLocked()
                // Буфер чужой auth-эпохи в новый сокет не переходит.
                synchronized(lock) {
                    if (pendingEpoch084 != null && pendingEpoch084 != currentTokenEpoch) {
                        beforeSocket.clear()
                        whileOffline.clear()
                        pendingEpoch084 = null
                    }
                }
                val transport = SocketHttpTransport133(
                    base = bare,
                    initialOrigin = selected,
                    routing = routing133,
                )
                // If the client cannot build the socket, the new transport is retired and the
                // error propagates. The old socket is already gone by then.
                val newSocket = try {
                    IO.socket(URI.create(selected.origin.toString()), options(accessToken, transport))
                } catch (error: Throwable) {
                    transport.retire()
                    throw error
                }
                // The lifecycle check holds only while newSocket is the installed socket of
                // currentTokenEpoch.
                transport.bindLifecycle(
                    owner = newSocket,
                ) {
                    withCurrentConnection084(
                        candidate = newSocket,
                        candidateEpoch = currentTokenEpoch,
                    ) { true } == true
                }
                // args[0] is the event name and args[1] the payload; frames without a string name
                // are skipped. ready and unauthorized are still published after their extra
                // handling.
                newSocket.onAnyIncoming { args ->
                    val event = args.getOrNull(0) as? String ?: return@onAnyIncoming
                    if (event == "ready") {
                        Log.i(TAG, "сервер принял вход (ready)")
                        // ready resets the recovery counters and triggers a handoff, so buffered
                        // emits leave as soon as the server accepts the login.
                        confirmReady126(newSocket, currentTokenEpoch)
                        flush(newSocket, currentTokenEpoch)
                    } else if (event == "unauthorized") {
                        Log.w(TAG, "сервер не принял токен (unauthorized)")
                    }
                    publish084(newSocket, currentTokenEpoch, event, OrgJson.toElement(args.getOrNull(1)))
                }
                // После подключения буфер исходящих переносится в сокет.
                newSocket.on("connect") {
                    Log.i(TAG, "подключён")
                    flush(newSocket, currentTokenEpoch)
                }
                newSocket.on("disconnect") { reason ->
                    Log.i(TAG, "разрыв: ${reason.firstOrNull()}")
                    withCurrentConnection084(newSocket, currentTokenEpoch) {
                        announced = false
                        _events.tryEmit(SocketEvent("socket:disconnected", null, currentTokenEpoch))
                        _connectionChanges.tryEmit(Unit)
                        // Маршрут сменился, пока сокет был на прежнем origin —
                        // переподключаемся по новому.
                        if (routing133.isEnabled() &&
                            routing133.currentSnapshot().origin != selected.origin
                        ) {
                            (tokens084?.accessToken() ?: token)?.let(::connect)
                        }
                    }
                }
                newSocket.on("connect_error") { e -> Log.w(TAG, "connect_error: ${e.firstOrNull()}") }
                // State is installed before connect() so the identity checks in the callbacks
                // accept this socket.
                announced = false
                socket = newSocket
                httpTransport133 = transport
                token = accessToken
                originEpoch084 = currentTokenEpoch
                firstRoute134 = null
                stoppedRecoveryAttempts126 = stoppedAttempts
                lastStoppedRecovery126 = lastStoppedRecovery
                newSocket.connect()
            }
        }
    }

    /**
     * Reconnection is unlimited, with delays of 1 to 5 seconds, and forceNew gives every socket
     * its own manager. The auth map carries the token and a client description, and HTTP and
     * WebSocket traffic go through the transport's factories.
     */
    @Suppress("UNCHECKED_CAST")
    private fun options(accessToken: String, transport: SocketHttpTransport133) = IO.Options.builder()
        .setTransports(socketTransports089())
        .setReconnection(true)
        .setReconnectionAttempts(Int.MAX_VALUE)
        .setReconnectionDelay(1_000)
        .setReconnectionDelayMax(5_000)
        .setForceNew(true)
        .setAuth(
            mapOf(
                "token" to accessToken,
                "client" to mapOf(
                    "platform" to "android",
                    "native" to true,
                    "version" to "1.31.0",
                    "build" to 283,
                    "presence" to true,
                ),
            ) as Map<String, String>,
        )
        .build().also { options ->
            options.callFactory = transport.callFactory
            options.webSocketFactory = transport.webSocketFactory
        }

    /**
     * Never writes to the socket itself: it records the connection to announce and queues
     * handoff133.
     */
    private fun flush(candidate: Socket, candidateEpoch: Long?) {
        withCurrentConnection084(candidate, candidateEpoch) {
            pendingConnection133 = candidate to candidateEpoch
            scheduleHandoff133()
        }
    }

    /**
     * Runs with both monitors held. It first drops buffers from a logged-out session or another
     * epoch, then returns the socket only if it belongs to the stored epoch (or any socket when
     * there is no storage).
     */
    private fun pendingSocket133(): Socket? {
        val stored = tokens084?.snapshot()
        if (tokens084 != null &&
            (stored?.access == null || pendingEpoch084?.let { it != stored.epoch } == true)
        ) {
            beforeSocket.clear()
            whileOffline.clear()
            pendingEpoch084 = null
        }
        val current = socket ?: return null
        if (tokens084 == null) return current
        val access = stored?.access ?: return null
        val epoch = stored.epoch
        if (originEpoch084 != epoch) return null
        return current
    }

    // Перенос буфера выполняется на потоке Engine.IO; одновременно
    // запланирован не больше одного переноса.
    private fun scheduleHandoff133() {
        if (handoffScheduled133) return
        handoffScheduled133 = true
        EventThread.nextTick { handoff133() }
    }

    private fun handoff133() {
        check(EventThread.isCurrent())
        // Чтение буфера, запись в сокет и очистка идут под обоими локами.
        synchronized(tokens084 ?: lock) {
            synchronized(lock) {
                try {
                    var socket = pendingSocket133()
                    // Bounded by the entries present at the start. Each pass sends one entry, with
                    // beforeSocket entries first and oldest first.
                    var remaining = beforeSocket.size + whileOffline.size
                    while (remaining-- > 0) {
                        val candidate = socket
                        // Stops once the socket is replaced, its epoch no longer matches, or it is
                        // down; the rest stays buffered.
                        if (candidate == null || candidate !== pendingSocket133()) {
                            break
                        }
                        if (!candidate.connected()) break
                        val entry = beforeSocket.firstOrNull()
                            ?: whileOffline.firstOrNull()
                            ?: break
                        try {
                            candidate.emit(entry.first, entry.second)
                        } finally {
                            // Removal by identity inside finally. The sent entry leaves its list
                            // even if emit throws, and equal duplicates stay.
                            beforeSocket.removeAll { it === entry }
                            whileOffline.removeAll { it === entry }
                        }
                        socket = candidate
                    }
                    if (beforeSocket.isEmpty() && whileOffline.isEmpty()) {
                        pendingEpoch084 = null
                    }
                    pendingConnection133?.let { connection ->
                        pendingConnection133 = null
                        withCurrentConnection084(
                            candidate = connection.first,
                            candidateEpoch = connection.second,
                        ) {
                            // Both connect and ready lead here, but socket:connected is published
                            // only once per connection.
                            if (connection.first.connected() && !announced) {
                                announced = true
                                _events.tryEmit(
                                    SocketEvent.of(
                                        EVENT_SOCKET_CONNECTED,
                                        null,
                                        connection.second,
                                    ),
                                )
                                _connectionChanges.tryEmit(Unit)
                            }
                        }
                    }
                } finally {
                    // Reset before rescheduling; otherwise scheduleHandoff133 would return at
                    // once.
                    handoffScheduled133 = false
                    // Остаток буфера переносится следующим тиком, если текущий
                    // сокет ещё подключён.
                    if (
                        (beforeSocket.isNotEmpty() || whileOffline.isNotEmpty()) &&
                        (pendingSocket133()?.connected() == true)
                    ) {
                        scheduleHandoff133()
                    }
                }
            }
        }
    }

    /**
     * With routing on and the socket down, it goes through connect with the stored token (or the
     * last one without storage), which may pick a new origin. Otherwise the existing socket is
     * raised in place.
     */
    fun ensureConnected() {
        if (routing133.isEnabled() && !isConnected) {
            val refresh = synchronized(tokens084 ?: lock) {
                val active = tokens084?.snapshot()
                if (tokens084 != null) {
                    active?.access
                } else {
                    synchronized(lock) { token }
                }
            }
            if (refresh != null) {
                connect(refresh)
                return
            }
        }
        ensurePinnedConnected133()
    }

    // Поднимает уже созданный сокет текущей auth-эпохи без смены маршрута.
    private fun ensurePinnedConnected133() {
        synchronized(tokens084 ?: lock) {
            val active = tokens084?.snapshot()
            synchronized(lock) {
                val currentSocket = socket ?: return
                if (tokens084 != null) {
                    if (active?.access == null) return
                    // Сокет прежней auth-эпохи не поднимается.
                    if (originEpoch084 != active.epoch) return
                }
                if (!currentSocket.connected()) {
                    // A socket built with an older token of the same epoch is rebuilt through
                    // connect instead of reconnected.
                    if (tokens084 != null && token != active?.access) {
                        connect(checkNotNull(active?.access))
                    } else {
                        // An inactive socket has its transport restarted before connect().
                        if (!currentSocket.isActive()) {
                            httpTransport133?.restartStopped()
                        }
                        currentSocket.connect()
                    }
                }
            }
        }
    }

    /**
     * Allowed only for the current socket of the stored epoch when it is neither connected nor
     * active, stillForeground() is true, fewer than two attempts ran, and five seconds have passed
     * since the last one. Example: an attempt at 0 s counts 1, a call at 3 s is refused, and one
     * at 6 s counts 2; later calls are refused until a confirmed ready resets the counter.
     */
    override fun recoverStoppedConnection126(stillForeground: () -> Boolean): Boolean =
        synchronized(tokens084 ?: lock) {
            val active = tokens084?.snapshot()
            synchronized(lock) {
                val currentSocket = socket ?: return@synchronized false
                if (tokens084 != null) {
                    val access = active?.access ?: return@synchronized false
                    if (originEpoch084 != active.epoch) return@synchronized false
                }
                if (
                    currentSocket.connected() ||
                    currentSocket.isActive() ||
                    stoppedRecoveryAttempts126 >= STOPPED_RECOVERY_LIMIT126 ||
                    !stillForeground()
                ) {
                    return@synchronized false
                }
                val now = System.nanoTime()
                lastStoppedRecovery126?.let { last ->
                    if (now - last < TimeUnit.SECONDS.toNanos(5)) return@synchronized false
                }
                stoppedRecoveryAttempts126 += 1
                lastStoppedRecovery126 = now
                val attempts = stoppedRecoveryAttempts126
                // ensureConnected may rebuild the socket and overwrite the counters, so this
                // attempt is written back afterwards.
                ensureConnected()
                // Пересоздание сокета не сбрасывает учёт этой попытки.
                stoppedRecoveryAttempts126 = attempts
                lastStoppedRecovery126 = now
                true
            }
        }

    /**
     * Resets only for the current socket of its epoch while that socket is connected and active.
     */
    private fun confirmReady126(readySocket: Socket, readyEpoch: Long?) {
        withCurrentConnection084(readySocket, readyEpoch) {
            // Подтверждённый ready на живом сокете сбрасывает счётчик
            // восстановлений.
            if (readySocket.connected() && readySocket.isActive()) {
                stoppedRecoveryAttempts126 = 0
                lastStoppedRecovery126 = null
            }
        }
    }

    /**
     * Converts the payload before locking. With a socket of the owner's epoch, the emit goes to
     * whileOffline even when connected and is sent by the next handoff. Without one, beforeSocket
     * keeps one entry per name (per name and room for call:*), except call:signal, and silently
     * refuses entries past 50. Example: two emits of one call:* name for room "a" leave one entry;
     * room "b" adds another.
     */
    fun emit(event: String, data: JsonElement) {
        val value = OrgJson.fromElement(data)
        synchronized(tokens084 ?: lock) {
            // The buffer is tagged with sessionEpoch. A different pendingEpoch084 means the buffer
            // belongs to another session.
            val ownerEpoch = tokens084?.sessionEpoch
            synchronized(lock) {
                if (pendingEpoch084 != null && pendingEpoch084 != ownerEpoch) {
                    // Буфер прежней сессии в новую не переходит.
                    beforeSocket.clear()
                    whileOffline.clear()
                    pendingEpoch084 = null
                }
                val current = socket?.takeIf { tokens084 == null || originEpoch084 == ownerEpoch }
                if (current != null) {
                    // Пока сокет не подключён, исходящие копятся до отправки;
                    // сверх OFFLINE_LIMIT вытесняются самые старые.
                    if (whileOffline.size >= OFFLINE_LIMIT) whileOffline.removeAt(0)
                    whileOffline.add(event to value)
                    pendingEpoch084 = ownerEpoch
                    if (!current.connected()) {
                        ensureConnected()
                    } else {
                        scheduleHandoff133()
                    }
                    return
                }
                // Без сокета новое событие заменяет прежнее с тем же именем
                // (для call:* — той же комнаты); call:signal копится целиком.
                if (event != "call:signal") {
                    beforeSocket.removeAll {
                        it.first == event && (!event.startsWith("call:") || bufferedCallRoom(it.second) == bufferedCallRoom(value))
                    }
                }
                if (beforeSocket.size < 50) {
                    beforeSocket.add(event to value)
                    pendingEpoch084 = ownerEpoch
                }
            }
        }
    }

    /**
     * Drops both buffers and their epoch tag; the socket is untouched.
     */
    fun clearPendingEmits() {
        synchronized(lock) {
            beforeSocket.clear()
            whileOffline.clear()
            pendingEpoch084 = null
        }
    }

    fun dropBuffered(event: String) {
        synchronized(lock) {
            beforeSocket.removeAll { it.first == event }
            whileOffline.removeAll { it.first == event }
        }
    }

    /**
     * Matches by name and payload room. Payloads without a room never match roomId.
     */
    fun dropBuffered(event: String, roomId: String) {
        synchronized(lock) {
            beforeSocket.removeAll { it.first == event && bufferedCallRoom(it.second) == roomId }
            whileOffline.removeAll { it.first == event && bufferedCallRoom(it.second) == roomId }
        }
    }

    /**
     * Cancels any route selection before tearing down the socket. Buffered emits stay, and their
     * epoch tag decides later whether they survive.
     */
    fun disconnect() {
        synchronized(tokens084 ?: lock) {
            synchronized(lock) {
                firstRoute134 = null
                routeAttempt134 = null
                routeEpoch133 = null
                routeJob133?.cancel()
                routeJob133 = null
                disconnectLocked()
            }
        }
    }

    /**
     * The caller must hold both monitors. Does nothing without a socket. Listeners are removed
     * with off() before disconnect() and close(), and client exceptions are only logged.
     */
    private fun disconnectLocked() {
        val current = socket ?: return
        socket = null
        token = null
        originEpoch084 = null
        announced = false
        httpTransport133?.retire()
        httpTransport133 = null
        try {
            current.off()
            current.disconnect()
            current.close()
        } catch (e: Exception) {
            Log.w(TAG, "disconnect: ${e.javaClass.simpleName}")
        }
        _connectionChanges.tryEmit(Unit)
    }

    companion object {
        const val EVENT_SOCKET_CONNECTED = "socket:connected"
        const val EVENT_SOCKET_DISCONNECTED = "socket:disconnected"
        private const val TAG = "XionSocket"
        // Не больше двух попыток подряд поднять остановленное подключение.
        const val STOPPED_RECOVERY_LIMIT126 = 2
        /**
         * Cap on whileOffline: each emit beyond it evicts the oldest entry.
         */
        private const val OFFLINE_LIMIT = 500
    }

    private class FirstRoute134(val epoch: Long?, val access: String)
}
