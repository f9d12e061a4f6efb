package ru.garsario.garsario.core.calls.engine

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.calls.log.CallLog

/*
 * This file holds one section of GroupCallEngine. It covers ending the call session,
 * building peer connections, and reacting to changes in a peer connection's state.
 *
 * Members used here but declared in other sections:
 *   internal fun publish()
 *   internal fun clearInvited(userId: String, flag: Boolean = false)
 *   internal fun refreshPhase()
 *   private fun syncLostBeep()
 *   internal fun syncCallService()
 *   private fun iceConfig(): List<IceServerSpec>
 *   override fun join(roomId: String, video: Boolean, title: String, initiator: Boolean, direct: Boolean)
 *   private fun onPeerFailed(userId: String)
 *   private fun armWatchdog(userId: String, delayMs: Long = ...)
 *   private fun cancelWatchdog(userId: String)
 *   private fun removePeer(userId: String)
 *   private fun sendMediaState(to: String)
 *   private fun sendNetState(to: String)
 *   private fun sendHoldState(to: String)
 *   private fun releaseProjection(media: RtcLocalMedia)
 *   internal fun applyVideoLimits()
 *   private fun refreshAudioDevicesNow()
 *   internal fun leaveNow()
 *   private inner class PeerEvents(userId: String) : RtcPeerEvents
 */
@Singleton
class GroupCallEngine @Inject constructor(
    private val rtc: RtcBackend,
    private val audio: CallAudioControl,
    private val sounds: CallSoundControl,
    internal val log: CallLog,
    @MainDispatcher private val dispatcher: CoroutineDispatcher,
    internal val clock: CallClock,
) : CallEngine {
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    override val state: StateFlow<CallEngineState> = MutableStateFlow(CallEngineState())

    internal val peers = LinkedHashMap<String, PeerConn>()

    private val earlyCandidates = hashMapOf<String, List<RtcCandidate>>()
    private val earlyMedia = hashMapOf<String, JsonObject>()
    private val earlyRecovering = hashMapOf<String, Boolean>()
    private val earlyHold = hashMapOf<String, Boolean>()
    private val peerNames = hashMapOf<String, String>()
    private val recoverAttempts = hashMapOf<String, Int>()

    private var weak = false
    private val weakHub = WeakNetHub.SOFT

    private var pickedDeviceId: String? = null

    /** true — сами подняли BT и держим маршрут на нём. */
    private var bluetoothOn = false

    /** Канал громкой связи (false = телефоном). */
    private var speakerOn = true

    /** Звук закреплён на телефонном динамике. */
    private var receiverPinned = false

    @Volatile
    internal var active = false
    private var direct = false
    internal var initiator = false
    internal var lastError: String? = null
    internal var localMedia: RtcLocalMedia? = null
    internal var onHold = false
    private var peerEverJoined = false
    private var projectionCleanupJob: Job? = null
    private var recoveringPeer = false
    private var sessionSuspended = false
    internal var talkStartedAt: Long? = null

    /** Closes peers and local media even if leaveNow fails, then cancels the engine scope. */
    internal suspend fun retireSession() {
        // NonCancellable lets the cleanup finish even when the caller is cancelled, and the
        // dispatcher keeps peers and localMedia on the engine's own thread.
        withContext(dispatcher + NonCancellable) {
            try {
                leaveNow()
            } finally {
                // Runs even if leaveNow threw. Each close is guarded so that one failing peer does
                // not stop the rest from closing.
                for (conn in peers.values) {
                    try {
                        conn.pc.close()
                    } catch (_: Throwable) {
                    }
                }
                val media = localMedia
                if (media != null) {
                    try {
                        media.dispose()
                    } catch (_: Throwable) {
                    }
                }
                if (media != null) {
                    releaseProjection(media)
                }
                localMedia = null
                active = false
                // Waits for any pending projection cleanup before the scope is cancelled.
                projectionCleanupJob?.join()
                // After this the engine scope is cancelled, and coroutines launched in it no
                // longer run.
                scope.coroutineContext[Job]?.cancel()
            }
        }
    }

    /** Returns the existing connection for [userId] or builds a new one on top of the local stream. */
    private fun peer(userId: String, name: String? = null): PeerConn {
        // Runs even when a connection already exists.
        clearInvited(userId)
        peers[userId]?.let { return it }
        val localMedia = this.localMedia
        // Without local media no peer is created or registered, and the join is aborted by the
        // exception.
        if (localMedia == null) {
            log.add("peer[$userId] не создан: локального потока нет")
            throw IllegalStateException("локальный поток недоступен — вход в звонок отменён")
        }
        val events = PeerEvents(userId)
        val peer = rtc.createPeer(userId, iceConfig(), events)
        // Remote audio stays off while the session is suspended, while we are on hold, or if the
        // remote side announced hold before this peer existed. earlyHold must be read here, before
        // it is removed below.
        peer.setRemoteAudioEnabled(!sessionSuspended && !onHold && earlyHold[userId] != true)
        events.pc = peer
        val conn = PeerConn(peer, name ?: peerNames[userId])
        // Signals that arrived before the peer existed are applied now.
        earlyCandidates.remove(userId)?.let { conn.pending.addAll(it) }
        earlyMedia.remove(userId)?.let {
            conn.remoteMuted = it.isTrue("muted")
            conn.remoteCameraOff = it.isTrue("camOff")
            conn.remoteScreenSharing = it.isTrue("screenSharing")
        }
        conn.remoteRecovering = earlyRecovering.remove(userId) ?: false
        conn.remoteHold = earlyHold.remove(userId) ?: false
        // The peer is registered before the tracks are added. If adding fails, it is unregistered
        // and closed, so the map never keeps a half-built peer.
        peers[userId] = conn
        try {
            peer.addLocalTracks(localMedia)
        } catch (e: Throwable) {
            peers.remove(userId)
            peer.close()
            throw e
        }
        log.add("peer[$userId] создан (${conn.name ?: "без имени"})")
        syncCallService()
        applyVideoLimits()
        sendMediaState(userId)
        sendNetState(userId)
        if (onHold) {
            sendHoldState(userId)
        }
        armWatchdog(userId)
        refreshPhase()
        syncLostBeep()
        publish()
        return conn
    }

    private fun onPeerConnectionState(userId: String, pc: RtcPeer, s: RtcState) {
        val conn = peers[userId]
        // Events from a replaced or already removed connection are ignored, so they cannot change
        // the current peer's state.
        if (conn == null || conn.pc != pc) {
            log.add("conn[$userId] ${s.logName} (старое соединение, пропускаем)")
            return
        }
        conn.connState = s
        log.add("conn[$userId] ${s.logName}")
        if (s == RtcState.Connected) {
            peerEverJoined = true
            recoveringPeer = false
            // The talk start time and the connect tone come only from the first peer that
            // connects. Only the initiator hears the tone, and tone failures are ignored.
            if (talkStartedAt == null) {
                talkStartedAt = clock.now()
                if (initiator) {
                    try {
                        sounds.connectTone()
                    } catch (_: Throwable) {
                    }
                }
            }
            syncCallService()
            lastError = null
            conn.everConnected = true
            conn.recoveryTimer?.cancel()
            conn.recoveryTimer = null
            conn.restarting = false
            conn.remoteRecovering = false
            recoverAttempts.remove(userId)
            conn.awaitingAnswer = false
            cancelWatchdog(userId)
            val pickedDeviceId = this.pickedDeviceId
            // Re-apply the chosen audio route once media actually flows.
            try {
                // Route priority: an explicitly picked device, then Bluetooth, then the pinned
                // receiver, then speaker or earpiece.
                when {
                    pickedDeviceId != null -> {
                        audio.select(pickedDeviceId)
                        refreshAudioDevicesNow()
                    }
                    bluetoothOn -> audio.preferBluetooth()
                    receiverPinned && !speakerOn -> audio.routeReceiver()
                    else -> audio.setSpeaker(speakerOn)
                }
            } catch (_: Throwable) {
            }
            // Created once per connection, on its first Connected state.
            if (conn.monitor == null) {
                val monitor = WeakNetMonitor(conn.pc, weak, weakHub)
                monitor.start(scope)
                conn.monitor = monitor
            }
            applyVideoLimits()
        }
        when (s) {
            RtcState.Failed -> onPeerFailed(userId)
            RtcState.Closed -> {
                // A direct call that never connected gets retried by the watchdog after 400 ms
                // while fewer than 2 recovery attempts were made. For example, with attempts at 0
                // or 1 it retries, and at 2 the peer is removed.
                if (direct && !conn.everConnected && (recoverAttempts[userId] ?: 0) < 2) {
                    armWatchdog(userId, 400L)
                } else {
                    // The error is shown only when the sole peer never connected.
                    if (!conn.everConnected && peers.size == 1) {
                        lastError = "Связь с собеседником не установилась. Попробуйте перезвонить."
                    }
                    removePeer(userId)
                }
            }
            // A disconnect gets an 8-second grace period before the watchdog acts.
            RtcState.Disconnected -> armWatchdog(userId, 8000L)
            else -> {}
        }
        refreshPhase()
        publish()
    }
}
