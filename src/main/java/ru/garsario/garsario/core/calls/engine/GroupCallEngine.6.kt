package ru.garsario.garsario.core.calls.engine

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.calls.log.CallLog

@Singleton
class GroupCallEngine @Inject constructor(
    private val signaling: CallSignaling,
    private val sounds: CallSoundControl,
    private val identity: CallIdentity,
    internal val log: CallLog,
) : CallEngine {

    /**
     * All engine state is touched only on this single-thread dispatcher, so plain vars like peers
     * and roomId need no locks.
     */
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    private var roomId: String? = null
    internal var isVideo = false

    internal var localMedia: RtcLocalMedia? = null
    internal val peers = LinkedHashMap<String, PeerConn>()
    internal var cameraOff = false

    @Volatile
    internal var active: Boolean = false

    // Открыт выбор участников: рингбэк и таймаут звонка не работают.
    private var picking = false

    private var myId: String? = null
    private var myName: String? = null
    // Исходящий поток — мы инициировали вызов.
    internal var initiator = false

    internal var ringTimeout: Job? = null
    internal var serverAckAt: Long? = null
    internal var talkStartedAt: Long? = null

    private var selectedInviteUserIds: List<String>? = null
    private var sessionSuspended = false

    private var ringbackOn = false

    private fun armRingTimeout() {
        ringTimeout?.cancel()
        // У исходящих 60 с, у принимающего 45 с.
        val timeoutMs = if (initiator) 60_000L else 45_000L
        ringTimeout = scope.launch {
            delay(timeoutMs)
            // Only ends the call if it is still active in a room and nobody has joined; otherwise
            // the timeout is a no-op.
            if (!isActive || !active || roomId == null || peers.isNotEmpty()) return@launch
            log.add(if (initiator) "нет ответа \u2014 завершаем звонок"
                    else "таймаут входящего звонка")
            hangUp()
        }
    }

    private fun syncRingback() {
        val want = initiator && active && serverAckAt != null && peers.isEmpty() && !picking
        // Sounds are only toggled when the wanted state changes, so start and stop are never
        // repeated.
        if (want == ringbackOn) return
        ringbackOn = want
        // ringbackOn is already updated, so a failing sound call does not leave the flag out of
        // step or break the caller.
        runCatching { if (want) sounds.ringbackStart() else sounds.ringbackStop() }
    }

    override fun setPickingPeers(open: Boolean) = onEngine {
        picking = open
        if (picking) { ringTimeout?.cancel(); ringTimeout = null }
        else if (active && talkStartedAt == null) armRingTimeout()
        syncRingback()
    }

    // == Сигналинг =============================================================
    private var sub: Job? = null

    // Join был отправлен при подключённом сокете.
    private var joinOnLiveSocket = false

    private var clientJoinAttemptId: String? = null

    private fun subscribeEvents() {
        sub?.cancel()
        // UNDISPATCHED starts collecting before subscribeEvents returns, so events emitted right
        // after subscribing are not missed.
        sub = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            signaling.events.collect(eventCollector())
        }
    }

    // == Join-retry при пустой линии ==========================================
    private var joinRetryJob: Job? = null
    private var joinTries = 0

    private fun startJoinRetry() {
        joinRetryJob?.cancel()
        joinTries = 0
        joinRetryJob = scope.launch {
            if (!isActive) return@launch
            while (true) {
                // The first retry comes 2 s after start; tries count only joins sent on a
                // connected socket, up to 15.
                delay(2_000)
                val r = roomId
                if (!active || r == null || peers.isNotEmpty() || joinTries >= 15) break
                if (signaling.connected) {
                    joinTries++
                    emitJoin(r, isVideo, initiator = false)
                }
                if (!isActive) break
            }
        }
    }

    private fun stopJoinRetry() {
        joinRetryJob?.cancel()
        joinRetryJob = null
    }

    // Без clientJoinAttemptId join не отправляется.
    private fun emitJoin(room: String, video: Boolean, initiator: Boolean) {
        // Without an attempt id nothing is sent.
        val clientAttempt = clientJoinAttemptId ?: return
        val selected = initiator || selectedInviteUserIds != null
        if (signaling.connected) joinOnLiveSocket = true
        val payload = CallSignals.join(room, myName, video, selected).toMutableMap()
        payload["clientJoinAttemptId"] = JsonPrimitive(clientAttempt)
        selectedInviteUserIds?.let { ids ->
            payload["inviteUserIds"] = JsonArray(ids.map { JsonPrimitive(it) })
        }
        signaling.emit(joinEventName(), JsonObject(payload))
    }

    private fun joinEventName(): String =
        if (selectedInviteUserIds == null) "call:join" else "call:join-selected"

    /**
     * Повторяем join до 6 раз с паузой 10 с, пока звонок активен в той же комнате,
     * чтобы сервер успел забыть прежний сокет.
     */
    private var ghostRejoinJob: Job? = null
    private fun scheduleGhostRejoin(room: String) {
        // Only one rejoin loop runs at a time; calls made while it is running are ignored.
        if (ghostRejoinJob?.isActive == true) return
        ghostRejoinJob = scope.launch {
            var n = 0
            while (n < 6) {
                delay(10_000)
                // The loop stops once the call ends or moves to another room.
                if (!active || roomId != room) break
                if (signaling.connected) {
                    log.add("повторный вход: ждём, пока сервер забудет наш прежний сокет")
                    emitJoin(room, isVideo, initiator = false)
                }
                n++
            }
        }
    }

    private fun stopGhostRejoin() {
        ghostRejoinJob?.cancel()
        ghostRejoinJob = null
    }

    // == Участники -------------------------------------------------------------

    private fun refreshIdentity() {
        // Identity values are fetched once and then kept.
        if (myId == null) myId = identity.myId
        if (myName == null) myName = identity.myName
    }

    override suspend fun hangUpForLogout() = withContext(dispatcher) {
        if (active) log.add("выход из аккаунта во время звонка — кладём трубку")
        leaveNow()
    }

    /**
     * Приостановить/возобновить сессию. При приостановке ставим hold и паузим захват
     * камеры; если при возобновлении камера не поднялась — выключаем её и публикуем состояние.
     */
    internal suspend fun suspendSession(suspended: Boolean, restoreHold: Boolean = false): Boolean =
        withContext(dispatcher) {
            if (!active) return@withContext false
            if (suspended) setHoldNow(true)
            sessionSuspended = suspended
            applyRemoteAudio()
            // A null localMedia counts as success; false means the camera could not be paused or
            // resumed.
            val cameraMaySuspend = if (suspended) localMedia?.pauseCameraCapture() != false else localMedia?.resumeCameraCapture() != false
            // Hold is restored only after the camera resume is attempted.
            if (!suspended) setHoldNow(restoreHold)
            if (!suspended && !cameraMaySuspend) {
                cameraOff = true
                applyLocalTracks()
                sendMediaState()
                publish()
            }
            cameraMaySuspend
        }
}
