/*
 * Runs a full-mesh WebRTC group call, with one peer connection per remote participant, driven by
 * signaling events and timers that all run on one engine dispatcher. A join resets the call state,
 * gets permissions and local media, then starts the call service, audio routing, the event
 * subscription, the join emission with retries, a one-second phase tick, level polling and the
 * network watch; leaveNow takes all of that down again. Socket events pass through onEvent to
 * handlers that create or drop PeerConn entries, apply SDP and ICE candidates, and track invites.
 * Nearly every change ends in publish(), which rebuilds the whole CallEngineState and CallSummary.
 * Lost connections are recovered in stages: watchdogs, ICE restarts by the impolite side,
 * need-offer requests from the polite side, then recreation. The overridden CallEngine entry
 * points reach the mutable fields through onEngine or withContext(dispatcher), and only `active`
 * is marked volatile.
 */
package ru.garsario.garsario.core.calls.engine

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import org.webrtc.EglBase
import ru.garsario.garsario.app.nav.NavRequests
import ru.garsario.garsario.core.calls.CallSummary
import ru.garsario.garsario.core.calls.log.CallLog
import ru.garsario.garsario.core.net.NetKind
import kotlin.coroutines.EmptyCoroutineContext
import java.time.Instant
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import ru.garsario.garsario.app.nav.CallRoute
import java.util.UUID
import kotlinx.coroutines.isActive
import ru.garsario.garsario.core.storage.AudioRoutePref
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.coroutines.NonCancellable
import ru.garsario.garsario.core.realtime.SocketEvent
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.ExperimentalCoroutinesApi
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.async
import org.webrtc.VideoTrack

/**
 * Движок ГРУППОВОГО звонка — WebRTC full-mesh: по одному [PeerConn] на каждого участника.
 *
 * Реализует [CallEngine]: [CallEngineState] — общая форма состояния, видео-ресурсы —
 * через общий [RtcBackend].
 */
@Singleton
class GroupCallEngine(
    private val rtc: RtcBackend,
    private val signaling: CallSignaling,
    private val audio: CallAudioControl,
    private val sounds: CallSoundControl,
    internal val callService: CallServiceControl,
    private val proximity: ProximityControl,
    internal val permissions: CallPermissionsGate,
    private val net: CallNetSource,
    private val prefs: CallPrefs,
    private val identity: CallIdentity,
    internal val rooms: CallRoomInfo,
    private val iceApi: CallsIceApi,
    internal val nav: NavRequests,
    internal val log: CallLog,
    internal val clock: CallClock,
    parent: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    background: Boolean,
    internal val onUncaught: (Throwable) -> Unit,
) : CallEngine {

    /**
     * Injected entry point: delegates with background = true, so the init block clears stale
     * service state, prefetches ICE and watches sign-in, and passes a no-op handler for uncaught
     * coroutine errors.
     */
    @Inject
    constructor(
        rtc: RtcBackend,
        signaling: CallSignaling,
        audio: CallAudioControl,
        sounds: CallSoundControl,
        callService: CallServiceControl,
        proximity: ProximityControl,
        permissions: CallPermissionsGate,
        net: CallNetSource,
        prefs: CallPrefs,
        identity: CallIdentity,
        rooms: CallRoomInfo,
        iceApi: CallsIceApi,
        nav: NavRequests,
        log: CallLog,
        clock: CallClock,
        parent: CoroutineScope,
        @CallMainDispatcher dispatcher: CoroutineDispatcher,
    ) : this(
        rtc, signaling, audio, sounds, callService, proximity, permissions, net, prefs,
        identity, rooms, iceApi, nav, log, clock, parent, dispatcher, background = true, onUncaught = {},
    )

    /**
     * SupervisorJob under the parent's Job, so one failing child (an invite timer, a watchdog)
     * does not cancel its siblings; uncaught failures reach onUncaught. retireSession cancels this
     * Job last.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob(parent.coroutineContext[Job]) + dispatcher +
            CoroutineExceptionHandler { _, throwable -> onUncaught(throwable) },
    )

    /**
     * Volatile because isActive reads it straight from any caller thread, without going through
     * onEngine.
     */
    @Volatile
    internal var active = false

    override val isActive: Boolean
        get() = active

    /**
     * Written only by publish(), which replaces the whole snapshot each time; the same holds for
     * _summary.
     */
    private val _state = MutableStateFlow(CallEngineState())
    override val state: StateFlow<CallEngineState> = _state.asStateFlow()
    private val _summary = MutableStateFlow(CallSummary())
    override val summary: StateFlow<CallSummary> = _summary.asStateFlow()

    /**
     * Forwarded from the shared RtcBackend so renderers use the same EGL context as the peer
     * connections.
     */
    override val eglContext: EglBase.Context?
        get() = rtc.eglContext

    // === ICE ===
    @Volatile
    private var iceFromServer: List<IceServerSpec>? = null
    /**
     * Set when a peer fails or recoverPeer starts, and cleared on a Connected state or by leave;
     * it feeds computePhaseNow.
     */
    private var recoveringPeer = false
    /**
     * Server call id taken from the join ack; onEvent drops declined, microphone-muted,
     * moderation-result and invited events that carry a different callId, and moderation needs it.
     */
    private var conferenceCallId: String? = null
    /**
     * publish() latches this to true once two or more other peers are present during an active
     * call; only leaveNow resets it. Moderation requires it.
     */
    private var conference = false
    /**
     * True once any call:peers ack arrived in this join. Unlike serverAckAt it survives socket
     * drops, and it decides whether call:leave is sent and which ack-deadline message is shown.
     */
    private var everAcked = false

    // === идентичность ===
    private var myId: String? = null
    private var myName: String? = null
    /**
     * A fresh UUID is set by every joinInternal and sent in each join payload; leaveNow nulls it,
     * which turns emitJoin into a no-op.
     */
    private var clientJoinAttemptId: String? = null
    private var roomId: String? = null
    private var roomTitle: String? = null
    private var direct = false
    internal var initiator = false
    private var canModerate = false

    // === пиры ===
    internal val peers = LinkedHashMap<String, PeerConn>()
    /**
     * The early* maps hold signals that arrived for a user before peer() built a connection for
     * them; peer() drains them, and dropPeer and leaveNow discard them.
     */
    private val earlyCandidates = HashMap<String, MutableList<RtcCandidate>>()
    private val earlyMedia = HashMap<String, JsonObject>()
    private val earlyRecovering = HashMap<String, Boolean>()
    private val earlyHold = HashMap<String, Boolean>()
    /**
     * Names learned from call:peers and call:peer-joined, used when peer() is called without an
     * explicit name.
     */
    private val peerNames = HashMap<String, String>()
    /**
     * Becomes true on the first Connected state; it enables the 50 s empty-room ending in
     * tickPhase and the auto-leave when the last peer is dropped.
     */
    private var peerEverJoined = false
    /**
     * Set on socket reconnect when a join had already gone out on a live socket; then our own id
     * in the next call:peers list starts scheduleGhostRejoin.
     */
    private var ownGhostPossible = false
    private var ghostRejoinJob: Job? = null

    // === приглашения и модерация ===
    internal val invited = LinkedHashMap<String, InvitedPeer>()
    /**
     * One job per invited user: first the wait-for-answer timer, then the grace-period removal;
     * markInvitedNow and clearInvited cancel the old job before replacing it.
     */
    internal val inviteTimers = HashMap<String, Job>()
    /**
     * Highest invite revision seen per user, so markInvitedNow can drop stale or repeated invites.
     */
    private val inviteRevisions = HashMap<String, Long>()
    /**
     * At most one pending recovery check per user; see armWatchdog.
     */
    private val watchdogs = HashMap<String, Job>()
    /**
     * Recovery stage per user for recoverPeer: 1 means ICE restart or need-offer, 2 means recreate
     * the connection, higher means give up.
     */
    private val recoverAttempts = HashMap<String, Int>()
    private var inviteError: String? = null
    private var moderationError: String? = null
    /**
     * Non-null only for a call started with explicit invitees; it switches the join event to
     * call:join-selected and changes the ack-timeout message.
     */
    private var selectedInviteUserIds: List<String>? = null
    private var pickPeers = false

    // === состояние своего устройства / комнаты ===
    private var waitingCall: WaitingCall? = null
    private var muted = false
    internal var isVideo = true
    internal var cameraOff = false
    /**
     * Published phase; only refreshPhase changes it during a call (rate-limited), and joinInternal
     * and leaveNow reset it.
     */
    private var phase: CallPhase = CallPhase.Ringing
    /**
     * Time the current phase was entered. While null, refreshPhase treats it as 2 s ago, so the
     * first change applies at once.
     */
    private var phaseAt: Long? = null
    internal var phaseTimer: Job? = null
    private var phasePoll: Job? = null
    internal var ringTimeout: Job? = null
    /**
     * Start times of the countdowns tickPhase checks: an empty room here and no live connection
     * below; each is null while its condition does not hold.
     */
    private var emptySince: Long? = null
    private var allDeadSince: Long? = null
    /**
     * One-shot flag that makes leaveNow play the busy tone instead of the hang-up tone.
     */
    private var endWithBusy = false
    /**
     * True only while leaveNow runs; syncLostBeep never wants the beep while it is set.
     */
    private var leaving = false
    private var levelJob: Job? = null

    // === вход в комнату ===
    private var joinSentAt: Long? = null
    /**
     * Incremented by every joinInternal and leaveNow. Coroutines capture it and give up if it
     * changed, so a late permission or media result from an old join cannot revive a call.
     */
    private var joinGen = 0
    /**
     * Join retries sent by startJoinRetry; the loop stops at 15.
     */
    private var joinTries = 0
    private var joinRetryJob: Job? = null
    /**
     * Records that a join was emitted while signaling was connected, so after a reconnect the
     * server may still hold our previous socket.
     */
    private var joinOnLiveSocket = false
    /**
     * While true, local audio and video and remote audio stay disabled whatever the mute and hold
     * flags say, and the mute and camera toggles are ignored.
     */
    private var sessionSuspended = false
    /**
     * Set on socket:disconnected and cleared on reconnect; together with ackAfterDisconnect133 it
     * tells onSocketReconnected whether the current ack came after the drop and may be kept.
     */
    private var socketDisconnectPending133 = false
    private var ackAfterDisconnect133 = false

    // === холд (звонки телефона / потеря аудио-фокуса) ===
    internal var onHold = false
    /**
     * True when audio-focus loss put the call on hold; only such a hold is lifted automatically
     * when focus returns.
     */
    private var autoHeld = false
    /**
     * Mute and camera state saved on entering hold and restored on leaving it; both are null when
     * not on hold.
     */
    private var mutedBeforeHold: Boolean? = null
    internal var cameraOffBeforeHold: Boolean? = null

    // === медиа ===
    internal var localMedia: RtcLocalMedia? = null
    /**
     * Signaling event collector started by subscribeEvents and cancelled by leaveNow.
     */
    private var sub: Job? = null
    /**
     * Last releaseProjection job; retireSession waits for it before cancelling the scope.
     */
    private var projectionCleanupJob: Job? = null
    private var audioDevices: List<CallAudioDevice> = emptyList()
    internal var lastError: String? = null
    /**
     * localLevel gives the speaking decision in pollLevels, and localMeter gives the level value
     * published while we speak.
     */
    private val localLevel = LevelProbe()
    private val localMeter = VoiceMeter()
    /**
     * Weak-network mode from prefs, read again after the prefs have loaded. When set, outgoing SDP
     * goes through tuneOpusForWeakNet and audio is capped at 32000 bit/s.
     */
    private var weak = false
    /**
     * Shared by every WeakNetMonitor; publish() reads poorLink from it and offers use its
     * sdpPtime.
     */
    private val weakHub = WeakNetHub()
    /**
     * Device chosen by id through selectAudioDeviceNow; the generic routes clear it, and it is
     * selected again when a peer connects.
     */
    private var pickedDeviceId: String? = null
    /**
     * Whether the last applyVideoLimits call left caps in place, so the caps can be lifted once
     * the call is back to one peer.
     */
    private var videoCapped = false

    // === демонстрация экрана ===
    internal var screenShareBusy = false
    internal var screenShareError: String? = null
    /**
     * Bumped on each startScreenSharing request and handed to StartScreenSharingLambda together
     * with the media.
     */
    internal var screenShareGeneration = 0L
    internal var screenShareStopRequested = false
    /**
     * Video and camera state saved when screen sharing starts.
     */
    internal var isVideoBeforeShare = false
    internal var cameraOffBeforeShare = false

    // === голос / слабая сеть / роуминг ===
    private var localSpeaking = false
    /**
     * Time of the first Connected state in this call; it drives the service timer, the
     * ring-timeout cancellation and the loss beep.
     */
    internal var talkStartedAt: Long? = null
    private var lostBeepOn = false
    private var netKind: NetKind? = null
    /**
     * Start of the current no-network period, passed to CallRules.netTroubleCause.
     */
    private var netNoneSince: Long? = null
    /**
     * Last network kind other than None. A switch is scheduled only when a new real kind differs
     * from it, or when a None gap cut off a pending switch.
     */
    private var lastRealNetKind: NetKind? = null
    /**
     * Delayed stop of communication mode started by leaveNow; joinInternal cancels it when a new
     * call begins within the delay.
     */
    private var commStopJob: Job? = null
    private var netDebounce: Job? = null
    /**
     * Set when a pending switch was cancelled by a drop to None, so the next real network triggers
     * a switch even if its kind is unchanged.
     */
    private var netSwitchPending = false
    /**
     * Time of the last scheduled network switch, passed to CallRules.netTroubleCause.
     */
    private var netSwitchAt: Long? = null
    /**
     * tickPhase refreshes the audio device list on every second tick, so roughly every 2 s.
     */
    private var audioPollTick = 0
    /**
     * The svc* fields mirror what was last sent to the call service, so syncCallService calls
     * update only on a real change.
     */
    private var svcName: String? = null
    private var svcVideo = false
    private var svcStarted = false
    private var svcStartedAt = 0L
    /**
     * Last loss flag sent to peers as netstate; syncNetState sends only when it changes, and new
     * peers receive the current value.
     */
    private var netStateSent = false
    /**
     * Last value given to proximity.set.
     */
    private var proximityOn = false
    /**
     * Whether ringback is currently playing, so syncRingback acts only on a change.
     */
    private var ringbackOn = false
    private var bluetoothOn = false
    private var btAvailable = false
    private var speakerOn = false
    /**
     * Time of the last explicit route command. For ROUTE_SETTLE_MS after it,
     * refreshAudioDevicesNow does nothing, so an older device list cannot overwrite the new
     * choice.
     */
    private var routeCommandAt: Long? = null

    // === гейты Activity ===
    private var picking = false
    /**
     * Set when the earpiece was chosen explicitly; on Connected the route then goes to
     * routeReceiver instead of setSpeaker(false).
     */
    private var receiverPinned = false

    /**
     * Whether the call screen is showing. openCallScreenNow does not navigate while it is true,
     * and level polling between decisions runs only while it is true.
     */
    private var screenOpen = false

    // === сигнализация ===
    private var netJob: Job? = null
    /**
     * Time of the last call:peers ack; null means the current join is unconfirmed. It drives
     * ringback, the phase and the 10 s ack deadline.
     */
    internal var serverAckAt: Long? = null

    /** Выполняет блок на диспетчере движка: сразу, если переключение не нужно. */
    internal fun onEngine(block: () -> Unit) {
        // No dispatch needed means we are already on the engine dispatcher, so the block runs
        // inline and the caller sees its effects at once; otherwise the block is queued on scope
        // and runs later.
        if (dispatcher.isDispatchNeeded(EmptyCoroutineContext)) {
            scope.launch { block() }
        } else block()
    }

    /**
     * Passed to audio.startCommMode. Each callback goes through onEngine, so focus and device
     * changes mutate state on the engine dispatcher.
     */
    private val audioListener = object : CallAudioControl.Listener {
        override fun onFocusLost() = onEngine { autoHold(true) }
        override fun onFocusGained() = onEngine { autoHold(false) }
        override fun onDevicesChanged() = onEngine { refreshAudioDevicesNow() }
    }

    /**
     * Runs only when background is true, as with the injected constructor. It clears stale service
     * state, starts the ICE prefetch, and drops the cached ICE list whenever the user signs out.
     */
    init {
        if (background) {
            // ошибка чистки не должна валить конструктор
            try {
                callService.cancelStale()
            } catch (e: Throwable) {
            }
            scope.launch { prefetchIce() }
            scope.launch {
                yield()
                identity.signedIn().collect { signedIn ->
                    // при выходе из аккаунта сбрасываем кэш ICE
                    if (!signedIn) iceFromServer = null
                }
            }
        }
    }


    // ---- GroupCallEngine.2.kt ----

    override fun markInvited(people: List<InvitedPeer>) {
        // Any thread may call this; the merge itself runs on the engine.
        onEngine { markInvitedNow(people) }
    }

    /**
     * Skips empty ids, ourselves and users who already have a connection. An invite with a
     * revision applies only if strictly newer than the stored one; without a revision, premask =
     * false keeps an existing entry. Example: revision 3 is stored, revision 3 arrives again and
     * is skipped, revision 4 is stored and applied.
     */
    private fun markInvitedNow(people: List<InvitedPeer>, premask: Boolean = true) {
        var changed = false
        people.forEach { person ->
            if (person.id.isEmpty() || person.id == myId || peers.containsKey(person.id)) return@forEach
            val old = invited[person.id]
            // Older or repeated invite revisions are ignored.
            person.inviteRevision?.let { revision ->
                val known = inviteRevisions[person.id]
                if (known != null && revision <= known) return@forEach
                inviteRevisions[person.id] = revision
            } ?: run { if (!premask && old != null) return@forEach }
            invited[person.id] = person
            inviteTimers.remove(person.id)?.cancel()
            // A pending invite gets an expiry timer; an invite that is already declined or
            // unanswered goes straight to grace-period removal.
            if (!person.declined && !person.noAnswer) {
                inviteTimers[person.id] = scope.launch {
                    // waitMs is clamped, so a negative value expires at once and a large one waits
                    // at most INVITE_MAX_AUTO_WAIT_MS; for example, 60000 becomes 45000.
                    val deadline = clock.now() + person.waitMs.coerceIn(0L, INVITE_MAX_AUTO_WAIT_MS)
                    delay((deadline - clock.now()).coerceAtLeast(0L))
                    expireInvite(person.id)
                }
            } else {
                removeInviteLater(person.id)
            }
            // Only entries that differ from the stored one count, so resending an identical invite
            // restarts its timer without publishing.
            if (old != person) changed = true
        }
        if (changed) publish()
    }

    /**
     * Runs when the wait timer fires. A still-pending invite becomes noAnswer and is scheduled for
     * removal; declined or already expired entries are left alone.
     */
    private fun expireInvite(userId: String) {
        inviteTimers.remove(userId)
        val old = invited[userId] ?: return
        if (old.declined || old.noAnswer) return
        invited[userId] = old.copy(noAnswer = true)
        removeInviteLater(userId)
        publish()
    }

    /**
     * Removes the entry after INVITE_NO_ANSWER_GRACE_MS (5 s), but only if it is still the same
     * value; an invite that replaced it in the meantime survives.
     */
    private fun removeInviteLater(userId: String) {
        val old = invited[userId] ?: return
        val deadline = INVITE_NO_ANSWER_GRACE_MS + clock.now()
        inviteTimers[userId] = scope.launch {
            delay((deadline - clock.now()).coerceAtLeast(0L))
            if (invited[userId] == old) {
                invited.remove(userId)
                inviteTimers.remove(userId)
                publish()
            }
        }
    }

    /**
     * With declined = false the entry is dropped at once, as when the user joins. With declined =
     * true it is marked declined and removed after the grace period, and a repeated decline is
     * ignored.
     */
    private fun clearInvited(userId: String, declined: Boolean = false) {
        val old = invited[userId] ?: return
        if (declined && old.declined) return
        inviteTimers.remove(userId)?.cancel()
        if (declined) invited[userId] = old.copy(declined = true)
        else invited.remove(userId)
        if (declined) removeInviteLater(userId)
        publish()
    }

    /**
     * Builds a full snapshot from the fields, so a field change that is not followed by publish()
     * stays invisible to observers.
     */
    internal fun publish() {
        // Once two or more other participants have been seen, the call stays a conference.
        if (active) peers.keys.count { it != myId }.takeIf { it >= 2 }?.let { conference = true }
        // One timestamp for the whole snapshot, used for netTroubleCause.
        val stamp = clock.now()
        _state.value = CallEngineState(
            active = active,
            roomId = roomId,
            roomTitle = roomTitle,
            isVideo = isVideo,
            direct = direct,
            initiator = initiator,
            muted = muted,
            cameraOff = cameraOff,
            hasLocalVideo = hasLocalVideo,
            localVideoTrack = localMedia?.videoTrack,
            localCameraFront = localMedia?.cameraFront != false,
            localSpeaking = localSpeaking,
            speakerOn = speakerOn,
            bluetoothOn = bluetoothOn,
            btAvailable = btAvailable,
            audioDevices = audioDevices,
            selectedAudioDevice = selectedAudioDevice(),
            needAudioDevicePicker = audioDevices.count { it.isBluetooth } >= 2,
            screenOpen = screenOpen,
            lastError = lastError,
            inviteError = inviteError,
            pickPeers = pickPeers,
            phase = phase,
            phaseText = CallRules.phaseText(phase, initiator),
            talkStartedAt = talkStartedAt?.let { Instant.ofEpochMilli(it) },
            netKind = netKind,
            netTroubleCause = netTroubleCause(stamp),
            serverAcked = serverAckAt != null,
            signalingAlive = signaling.connected,
            peerRecovering = peerRecovering,
            onHold = onHold,
            heldByPeer = heldByPeer,
            waitingCall = waitingCall,
            invited = invited.values.toList(),
            peers = peers.map { (id, c) -> c.snapshot(id) },
            poorLink = weakHub.poorLink,
            localLevel = if (localSpeaking) localMeter.value else 0f,
            screenSharing = localMedia?.screenSharing == true,
            screenShareBusy = screenShareBusy,
            screenShareError = screenShareError,
            canModerate = canModerate,
            moderationError = moderationError,
            isConference = conference,
        )
        // The summary's onHold covers both our own hold and a peer's hold.
        _summary.value = CallSummary(
            active = active,
            roomId = roomId,
            title = roomTitle,
            video = isVideo,
            direct = direct,
            screenOpen = screenOpen,
            onHold = onHold || heldByPeer,
        )
        // Runs after every publish, so ringback and the ring timeout follow each state change.
        onStateChanged()
    }

    private fun onStateChanged() {
        syncRingback()
        // Once talk has started, the ring timeout has no purpose, so it is dropped.
        if (talkStartedAt != null) { ringTimeout?.cancel(); ringTimeout = null }
    }

    private fun netTroubleCause(now: Long = clock.now()): NetTroubleCause =
        CallRules.netTroubleCause(now, netKind ?: NetKind.Other, netNoneSince, netSwitchAt, signaling.connected, phaseAt)

    private val hasLocalVideo: Boolean get() = localMedia?.hasVideo == true

    /**
     * A peer counts as recovering if recoverPeer has started attempts for it or an ICE restart for
     * it is in flight.
     */
    private fun computePhaseNow(): CallPhase = CallRules.computePhase(
        anyConnected = peers.values.any { it.connState == RtcState.Connected },
        serverAcked = serverAckAt != null,
        talkStarted = talkStartedAt != null,
        socketConnected = signaling.connected,
        noPeers = peers.isEmpty(),
        recoveringPeer = recoveringPeer,
        anyPeerRecovering = peers.any { (id, c) -> (recoverAttempts[id] ?: 0) > 0 || c.restarting },
    )

    internal fun refreshPhase() {
        if (!active) return
        syncLostBeep()
        val next = computePhaseNow()
        if (next == phase) return
        // A new phase is applied at most once per second; otherwise it is retried later.
        val since = phaseAt?.let { clock.now() - it } ?: 2_000L
        val pending = phaseTimer
        if (since >= 1_000L) {
            pending?.cancel(); phaseTimer = null
            phase = next; phaseAt = clock.now()
            log.add("состояние: ${next.logName}")
            syncLostBeep()
            // Peers hear about our loss or recovery only when the phase actually changes.
            syncNetState()
            publish()
        } else if (pending == null) {
            phaseTimer = scope.launch {
                delay(1_000L - since)
                phaseTimer = null
                refreshPhase()
            }
        }
    }

    private fun syncLostBeep() {
        // The beep needs talk to have started, no hold on either side, and us or a peer
        // recovering, lost or broken; it is switched only when the wanted state changes.
        val want = !leaving && talkStartedAt != null && !onHold && !heldByPeer && (
            phase == CallPhase.Recovering || phase == CallPhase.NetLost ||
                peerRecovering || anyPeerBroken
            )
        if (want == lostBeepOn) return
        lostBeepOn = want
        log.add(if (want) "гудок потери связи: вкл" else "гудок потери связи: выкл")
        if (want) beep { sounds.lostBeepStart() } else beep { sounds.lostBeepStop() }
    }

    // Sound failures must not affect the call.
    private fun beep(block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
        }
    }

    /**
     * An ack stays valid while signaling is connected and the network is present. Otherwise it is
     * dropped and joinSentAt restarts, so checkAckDeadline gives the next join a fresh 10 s.
     */
    private fun expireAck() {
        if (!active || serverAckAt == null) return
        val noNet = netTroubleCause() == NetTroubleCause.NoNetwork
        if (signaling.connected && !noNet) return
        serverAckAt = null
        joinSentAt = clock.now()
        log.add("подтверждение сервера протухло — ждём нового")
        publish()
    }

    /**
     * Once any peer is connected, clears remoteRecovering on connected peers and any error text
     * listed in CallRules.STALE_ERRORS.
     */
    private fun reconcileStale() {
        if (!active) return
        var changed = false
        if (peers.values.any { it.connState == RtcState.Connected }) {
            peers.values.forEach {
                if (it.connState == RtcState.Connected && it.remoteRecovering) { it.remoteRecovering = false; changed = true }
            }
            if (lastError?.let { it in CallRules.STALE_ERRORS } == true) {
                lastError = null; changed = true
            }
        }
        if (changed) { syncLostBeep(); publish() }
    }

    /**
     * Applies only before talk starts and while a join waits for its ack. After 10 s without an
     * ack it sets an error and leaves, returning true so tickPhase stops.
     */
    private fun checkAckDeadline(): Boolean {
        if (talkStartedAt != null) return false
        val sent = joinSentAt ?: return false
        if (serverAckAt != null) return false
        if (clock.now() - sent < 10_000L) return false
        val noNet = netTroubleCause() == NetTroubleCause.NoNetwork
        lastError = when {
            // A selected-invite call that never got any ack while the network was present gets its
            // own message; every other case comes from CallRules.ackDeadlineError.
            selectedInviteUserIds != null && !everAcked && !noNet ->
                "Сервер не подтвердил адресный вызов. Попробуйте ещё раз"
            else -> CallRules.ackDeadlineError(initiator, noNet)
        }
        log.add("сервер не подтвердил вызов за 10 с — прекращаем")
        leaveNow()
        return true
    }

    // ---- GroupCallEngine.3.kt ----

    private fun tickPhase() {
        // Called every second by phasePoll. The ack is expired before stale flags are reconciled
        // and the phase recomputed, so the deadline check sees the updated state.
        expireAck()
        reconcileStale()
        refreshPhase()
        if (!active || checkAckDeadline()) return
        // список аудиоустройств обновляем на каждом втором тике
        if (++audioPollTick >= 2) {
            audioPollTick = 0
            refreshAudioDevicesNow()
        }
        // полторы минуты ни одного живого соединения — звонок мёртв
        val anyAlive = peers.values.any { it.connState == RtcState.Connected }
        if (peers.isNotEmpty() && !anyAlive) {
            // The first tick with no live connection records the start, and 90 s later the call
            // ends. Example: every peer drops at t=0, and the tick near t=90 s leaves with an
            // error.
            val since = allDeadSince ?: clock.now().also { allDeadSince = it }
            if (clock.now() - since >= 90_000) {
                log.add("полторы минуты ни одного живого соединения — завершаем")
                lastError = "Связь прервалась. Попробуйте перезвонить."
                leaveNow()
                return
            }
        } else allDeadSince = null
        // пустоту считаем, только когда кто-то уже был и все ушли: через 50 с завершаем
        if (peers.isEmpty() && peerEverJoined) {
            // Counts only after someone has connected once; a room that stayed empty from the
            // start is ended by the ring timeout instead.
            val since = emptySince ?: clock.now().also { emptySince = it }
            if (clock.now() - since >= 50_000) {
                log.add("звонок активен, участников нет 50 с — завершаем")
                leaveNow()
                return
            }
        } else {
            emptySince = null
        }
        // Publishing every tick keeps time-derived fields such as netTroubleCause current.
        publish()
    }

    private fun serviceTitle(): String =
        CallRules.serviceTitle(peers.values.map { it.name }, roomTitle)

    /** Включена ли своя камера (не демонстрация экрана). */
    private val serviceHasCamera: Boolean
        get() = localMedia?.let { it.hasVideo && !it.screenSharing } == true

    /**
     * svcStartedAt stays 0 until talk starts; syncCallService passes the real start time once
     * talkStartedAt is set.
     */
    private fun startCallService() {
        svcStarted = true
        svcName = serviceTitle()
        svcVideo = serviceHasCamera
        // таймер в шторке — от talkStartedAt
        svcStartedAt = talkStartedAt ?: 0L
        // Service failures are swallowed so they cannot abort the join.
        runCatching { callService.start(svcName, svcVideo, svcStartedAt) }
    }

    /**
     * Синхронизирует уведомление звонка в шторке: заголовок = имена участников,
     * таймер = talkStartedAt, признак камеры. Сервис обновляется ТОЛЬКО при реальном изменении.
     */
    internal fun syncCallService() {
        // Nothing is synced before startCallService or after stopCallService.
        if (!svcStarted) return
        val name = serviceTitle()
        val startedAt = talkStartedAt ?: 0L
        val video = serviceHasCamera
        if (name == svcName && startedAt == svcStartedAt && video == svcVideo) return
        svcName = name
        svcStartedAt = startedAt
        svcVideo = video
        runCatching { callService.update(name, video, startedAt) }
    }

    private fun stopCallService() {
        svcStarted = false
        svcName = null
        svcStartedAt = 0L
        svcVideo = false
        runCatching { callService.stop() }
    }

    /**
     * Включает или выключает гашение экрана у уха по правилам звонка
     * (см. [CallRules.proximityWanted]); наружу вызывает только при изменении.
     */
    internal fun syncProximity() {
        // Proximity is switched only when the outcome of CallRules.proximityWanted changes.
        val wanted = CallRules.proximityWanted(active, isVideo, speakerOn, bluetoothOn, selectedAudioDevice())
        if (wanted == proximityOn) return
        proximityOn = wanted
        log.add(if (wanted) "экран гаснет у уха: вкл" else "экран гаснет у уха: выкл")
        runCatching { proximity.set(wanted) }
    }

    /** Безусловно выключает гашение экрана у уха. */
    private fun forceProximityOff() {
        proximityOn = false
        runCatching { proximity.set(false) }
    }

    /** Пытается загрузить ICE-конфигурацию с паузами из [IceServers.PREFETCH_DELAYS_MS],
     *  пока она не получена. */
    private suspend fun prefetchIce() {
        // Each entry is a pause before one attempt, and the loop stops once a config is stored,
        // whether by this loop or anything else.
        for (delay in IceServers.PREFETCH_DELAYS_MS) {
            if (iceFromServer != null) return
            if (delay > 0) kotlinx.coroutines.delay(delay)
            if (iceFromServer != null) break
            loadIce()
        }
    }

    /**
     * Одна попытка загрузить ICE-конфигурацию с таймаутом 4 с. Ошибки, кроме отмены,
     * глушим — остаёмся на зашитой конфигурации.
     */
    private suspend fun loadIce() {
        try {
            // 4 s per attempt. The timeout is caught before CancellationException because
            // TimeoutCancellationException is a subtype of it and would otherwise be rethrown.
            val element = withTimeout(4_000) { iceApi.ice() }
            val parsed = IceServers.parse(element)
            // An unusable server answer keeps iceFromServer null, so iceConfig stays on
            // IceServers.FALLBACK and a later attempt may still succeed.
            if (parsed != null) {
                iceFromServer = parsed
                log.add("ICE-конфигурация получена с сервера (${parsed.size} записей)")
            } else {
                log.add("ICE-конфигурация с сервера непригодна — остаёмся на зашитой")
            }
        } catch (e: TimeoutCancellationException) {
            // нет ответа — остаёмся на зашитой
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // сбой запроса — остаёмся на зашитой
        }
    }

    /**
     * Each new peer takes the list current at its creation; a config loaded later does not change
     * existing connections.
     */
    private fun iceConfig(): List<IceServerSpec> = iceFromServer ?: IceServers.FALLBACK

    override fun startCall(chatId: String, title: String, video: Boolean, direct: Boolean) {
        startOutgoingCall(chatId, title, video, direct)
    }

    override fun startCall(
        chatId: String,
        title: String,
        video: Boolean,
        direct: Boolean,
        inviteUserIds: List<String>,
    ) {
        // Selected-invite starts are only for group calls with at least one non-blank id.
        // Violations throw IllegalArgumentException in the caller before anything is queued, and
        // duplicate ids are removed.
        require(!direct && inviteUserIds.isNotEmpty() && inviteUserIds.all { it.isNotBlank() })
        startOutgoingCall(chatId, title, video, direct, inviteUserIds.distinct())
    }

    override fun startGameCall(roomId: String, title: String, direct: Boolean, playerIds: List<String>) {
        // Game calls are audio-only and start minimized, and they invite the players only when the
        // call is not direct.
        startOutgoingCall(roomId, title, video = false, direct = direct, inviteUserIds = playerIds.takeIf { !direct }, minimized = true)
    }

    private fun startOutgoingCall(
        chatId: String,
        title: String,
        video: Boolean,
        direct: Boolean,
        inviteUserIds: List<String>? = null,
        minimized: Boolean = false,
    ) {
        onEngine {
            // Starting the call already in progress only opens its screen, and not even that when
            // minimized.
            if (active && roomId == chatId) {
                if (!minimized) openCallScreenNow()
                return@onEngine
            }
            // UNDISPATCHED runs the start on this thread right away, up to its first suspension.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                runStartOutgoingCall(chatId, video, title, direct, inviteUserIds, minimized)
            }
        }
    }

    override fun acceptIncoming(roomId: String, callerName: String, video: Boolean, direct: Boolean?) {
        onEngine {
            // call:accepted goes out even when this room's call is already active, in which case
            // the screen is only reopened.
            signaling.emit("call:accepted", CallSignals.room(roomId))
            if (active && this.roomId == roomId) {
                openCallScreenNow()
                return@onEngine
            }
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                runAcceptIncoming(roomId, direct, video, callerName)
            }
        }
    }

    override fun declineIncoming(roomId: String) {
        onEngine {
            // Passes true here and false in missIncoming, which separates a user decline from a
            // missed call.
            signaling.emit("call:decline", CallSignals.decline(roomId, true))
            if (waitingCall?.roomId == roomId) setWaitingCall(null)
        }
    }

    override fun missIncoming(roomId: String) {
        onEngine {
            signaling.emit("call:decline", CallSignals.decline(roomId, false))
            if (waitingCall?.roomId == roomId) setWaitingCall(null)
        }
    }

    override fun offerWaitingCall(roomId: String, callId: String?, callerName: String, video: Boolean) {
        onEngine {
            if (!active) return@onEngine
            // Only during an active call; callId falls back to roomId, and setWaitingCall ignores
            // a repeat of the same room and callId.
            setWaitingCall(WaitingCall(roomId, callId ?: roomId, callerName, video))
        }
    }

    // ---- GroupCallEngine.4.kt ----

    override fun cancelWaitingCall(roomId: String) {
        onEngine {
            // An empty room id never matches, even if the waiting call has no room.
            if (roomId.isNotEmpty() && roomId == waitingCall?.roomId) {
                log.add("ожидающий вызов отменён (пуш)")
                setWaitingCall(null)
            }
        }
    }

    override fun invite(userIds: List<String>) {
        onEngine {
            val r = roomId
            if (!active || r == null || userIds.isEmpty()) return@onEngine
            // Falls back to the account name, then to a fixed title, for the inviter name.
            val me = myName ?: identity.myName
            signaling.emit("call:invite-users", CallSignals.invite(r, userIds, me ?: "Звонок", isVideo))
            inviteError = null
            publish()
        }
    }

    override fun hangUp() {
        onEngine { leaveNow() }
    }

    override fun openCallScreen() {
        onEngine { openCallScreenNow() }
    }

    private fun openCallScreenNow() {
        val r = roomId
        if (r != null && active && !screenOpen) {
            // Navigates only when active and the screen is not already open; the route's incoming
            // flag is !initiator.
            nav.open(CallRoute(r, roomTitle ?: "Звонок", isVideo, !initiator, direct, selectedInviteUserIds != null))
        }
    }

    /** Если идёт звонок в другой комнате — завершить его перед входом в новую. */
    internal suspend fun finishPreviousCall(nextRoom: String) {
        // Leaves the other room's call, then waits 300 ms before the caller continues; it does
        // nothing for the same room or when idle.
        if (active && roomId != nextRoom) {
            log.add("вход в $nextRoom при живом звонке $roomId — прежний завершаем")
            leaveNow()
            delay(300L)
        }
    }

    override fun join(roomId: String, video: Boolean, title: String, initiator: Boolean, direct: Boolean) {
        onEngine { launchJoin(roomId, video, title, initiator, direct) }
    }

    /** Запустить вход на скоупе движка. */
    internal fun launchJoin(room: String, video: Boolean, title: String?, initiator: Boolean, direct: Boolean, inviteUserIds: List<String>? = null): Job =
        // UNDISPATCHED: тело стартует синхронно в вызывающем потоке,
        // до первой точки приостановки.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Any exception from the join ends this coroutine, and the scope's handler passes it
            // to onUncaught.
            joinInternal(room, video, title, initiator, direct, inviteUserIds)
        }

    // ---- GroupCallEngine.5.kt ----

    private suspend fun joinInternal(
        room: String,
        video: Boolean,
        title: String?,
        initiator: Boolean,
        direct: Boolean,
        inviteUserIds: List<String>?,
    ) {
        // Joining the current room again does nothing. A call in another room is ended first, and
        // the join gives up if that call is still active afterwards.
        if (active) {
            if (roomId == room) return
            finishPreviousCall(room)
            if (active) return
        }
        // gen identifies this attempt; every check after a suspension compares it with joinGen.
        val gen = ++joinGen
        clientJoinAttemptId = UUID.randomUUID().toString()
        selectedInviteUserIds = inviteUserIds
        rtc.beginCall()
        // Отложенная остановка режима связи отменяется; при неудачном входе глушим его сами.
        val hadCommStop = commStopJob != null
        commStopJob?.cancel(); commStopJob = null
        this.roomId = room; this.roomTitle = title; isVideo = video
        lastError = null
        inviteError = null; pickPeers = false
        // active goes true before permissions are asked, so a hangUp during the prompt runs
        // leaveNow and the attempt sees the change.
        active = true; this.direct = direct
        myId = identity.myId
        weak = prefs.weakNetMode
        this.initiator = initiator; phase = CallPhase.Reaching; serverAckAt = null; joinSentAt = null
        socketDisconnectPending133 = false
        ackAfterDisconnect133 = false
        everAcked = false
        joinOnLiveSocket = false
        ownGhostPossible = false
        stopGhostRejoin()
        phaseAt = clock.now(); talkStartedAt = null
        recoveringPeer = false
        emptySince = null; allDeadSince = null
        netStateSent = false
        onHold = false
        sessionSuspended = false
        mutedBeforeHold = null
        cameraOffBeforeHold = null
        waitingCall = null
        picking = false
        log.add("join room=$room видео=$video исходящий=$initiator 1на1=$direct")
        // The first publish shows the Reaching phase before any permission prompt.
        publish()

        // Сбой проверки прав считается отказом.
        val granted = try {
            permissions.ensure(video)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            false
        }
        // Пока ждали права, мог начаться другой join или звонок сняли.
        if (this.joinGen != gen || !active) return
        if (!granted) {
            active = false
            log.add("join прерван: нет прав на микрофон/камеру")
            lastError = "Нет доступа к микрофону/камере. Разрешите в настройках и позвоните снова."
            // Communication mode is stopped here only if a pending delayed stop was cancelled
            // above; otherwise this join started nothing yet.
            if (hadCommStop) stopCommModeNow()
            publish()
            return
        }
        try {
            prefs.awaitLoaded()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // настройки не догрузились — идём с тем, что есть
        }
        // Read again because awaitLoaded may have replaced the value read before.
        weak = prefs.weakNetMode

        var enteredVideo = video
        // Tries video first, falls back to audio only, and records whether video really opened.
        val media = try {
            rtc.openLocalMedia(video)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Не открылось с камерой — пробуем только микрофон.
            try {
                rtc.openLocalMedia(false).also { enteredVideo = false }
            } catch (e: CancellationException) {
                throw e
            } catch (t2: Throwable) {
                // A newer join has taken over, so this attempt leaves the call state to it.
                if (this.joinGen != gen) return
                active = false
                log.add("join прерван: нет доступа к устройству \u2014 $t2")
                lastError = CallRules.deviceError(t2)
                if (hadCommStop) stopCommModeNow()
                publish()
                return
            }
        }
        // Media that opened after the attempt was superseded or cancelled is disposed, not
        // adopted.
        if (this.joinGen != gen || !active) {
            media.dispose()
            return
        }
        if (!enteredVideo) isVideo = false
        localMedia = media
        // Mute and camera flags are applied to the new tracks before any peer exists.
        applyLocalTracks()
        startCallService()
        // Any failure from here on ends the call with leaveNow, since the service and media are
        // already up.
        try {
            audio.startCommMode(audioListener)
            btAvailable = audio.hasBluetoothOutput()
            refreshAudioDevicesNow()
            // Initial route from the saved preference. Bluetooth without a Bluetooth output falls
            // back like Auto: speaker for video, earpiece for audio.
            when (prefs.audioRoutePref) {
                AudioRoutePref.Speaker -> setSpeakerNow(true)
                AudioRoutePref.Receiver -> setSpeakerNow(false)
                AudioRoutePref.Bluetooth -> if (btAvailable) setBluetoothNow() else setSpeakerNow(isVideo)
                AudioRoutePref.Auto -> setSpeakerNow(isVideo)
            }
            syncProximity()

            myName = identity.myName
            refreshIdentity()
            publish()

            // Collection starts synchronously here, before emitJoin, so the ack handler is already
            // in place when the join goes out.
            subscribeEvents()

            // Starts the 10 s window checked by checkAckDeadline.
            joinSentAt = clock.now()
            emitJoin(room, video, initiator)
            startJoinRetry()
            // Раз в секунду продвигаем фазу звонка; сбой тика только пишется в лог.
            phasePoll?.cancel()
            phasePoll = scope.launch {
                while (isActive) {
                    delay(1000L)
                    try {
                        tickPhase()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        log.add("тик звонка: сбой \u2014 $t")
                    }
                }
            }

            startLevelPolling()
            startNetWatch()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            log.add("join сорвался после старта сервиса: $t")
            lastError = "Не удалось начать звонок. Попробуйте ещё раз."
            leaveNow(); return
        }
        // Armed only if nothing above ended or replaced the call.
        if (active && this.joinGen == gen) armRingTimeout()
    }

    // ---- GroupCallEngine.6.kt ----

    private fun armRingTimeout() {
        ringTimeout?.cancel()
        // У исходящих 60 с, у принимающего 45 с.
        val timeoutMs = if (initiator) 60_000L else 45_000L
        ringTimeout = scope.launch {
            delay(timeoutMs)
            // Checked again on firing because leave, a new join or a peer may have come in
            // between; the hang-up goes through onEngine.
            if (!isActive || !active || roomId == null || peers.isNotEmpty()) return@launch
            log.add(if (initiator) "нет ответа \u2014 завершаем звонок"
                    else "таймаут входящего звонка")
            hangUp()
        }
    }

    private fun syncRingback() {
        // Ringback plays for the caller after the server ack, while nobody has joined and the peer
        // picker is closed.
        val want = initiator && active && serverAckAt != null && peers.isEmpty() && !picking
        if (want == ringbackOn) return
        ringbackOn = want
        runCatching { if (want) sounds.ringbackStart() else sounds.ringbackStop() }
    }

    /**
     * While the peer picker is open the ring timeout is suspended; closing it starts a full
     * timeout again if talk has not started.
     */
    override fun setPickingPeers(open: Boolean) = onEngine {
        picking = open
        if (picking) { ringTimeout?.cancel(); ringTimeout = null }
        else if (active && talkStartedAt == null) armRingTimeout()
        syncRingback()
    }

    private fun subscribeEvents() {
        // The previous collector is cancelled first, so each event is handled only once.
        sub?.cancel()
        sub = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            signaling.events.collect(eventCollector())
        }
    }

    /**
     * Every 2 s resends the join, marked non-initiator, while active, while no peer exists and
     * while signaling is connected, up to 15 sent retries; ticks without a connection do not
     * count. Connected throughout, the last retry goes out about 30 s after the start.
     */
    private fun startJoinRetry() {
        joinRetryJob?.cancel()
        joinTries = 0
        joinRetryJob = scope.launch {
            if (!isActive) return@launch
            while (true) {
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
        val clientAttempt = clientJoinAttemptId ?: return
        // Retries pass initiator = false, so on them only selectedInviteUserIds keeps the selected
        // flag.
        val selected = initiator || selectedInviteUserIds != null
        if (signaling.connected) joinOnLiveSocket = true
        val payload = CallSignals.join(room, myName, video, selected).toMutableMap()
        payload["clientJoinAttemptId"] = JsonPrimitive(clientAttempt)
        // The invitee list goes with every join, including retries and rejoins.
        selectedInviteUserIds?.let { ids ->
            payload["inviteUserIds"] = JsonArray(ids.map { JsonPrimitive(it) })
        }
        signaling.emit(joinEventName(), JsonObject(payload))
    }

    private fun joinEventName(): String =
        if (selectedInviteUserIds == null) "call:join" else "call:join-selected"

    /**
     * Up to 6 rejoins at 10 s intervals, about a minute, while still in the same room. A tick
     * without a connection skips the send but still counts, and an active job is not restarted.
     */
    private fun scheduleGhostRejoin(room: String) {
        if (ghostRejoinJob?.isActive == true) return
        ghostRejoinJob = scope.launch {
            var n = 0
            while (n < 6) {
                delay(10_000)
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
        // Fills in only missing values; ids already set are kept.
        if (myId == null) myId = identity.myId
        if (myName == null) myName = identity.myName
    }

    /**
     * Runs on the engine dispatcher and returns only after leaveNow has finished.
     */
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
            // Returns false when there is no call, so the caller knows nothing was paused.
            if (!active) return@withContext false
            // Hold is set before sessionSuspended, so peers still receive the hold and media
            // signals; on resume, the hold is set to restoreHold.
            if (suspended) setHoldNow(true)
            sessionSuspended = suspended
            applyRemoteAudio()
            // No media counts as success. A failed resume turns the camera off and tells peers,
            // and the false return reports it.
            val cameraMaySuspend = if (suspended) localMedia?.pauseCameraCapture() != false else localMedia?.resumeCameraCapture() != false
            if (!suspended) setHoldNow(restoreHold)
            if (!suspended && !cameraMaySuspend) {
                cameraOff = true
                applyLocalTracks()
                sendMediaState()
                publish()
            }
            cameraMaySuspend
        }

    // ---- GroupCallEngine.7.kt ----

    /** Closes peers and local media even if leaveNow fails, then cancels the engine scope. */
    internal suspend fun retireSession() {
        // NonCancellable lets cleanup finish even if the caller is cancelled. The finally block
        // closes whatever leaveNow left behind if it threw partway, then waits for projection
        // cleanup.
        withContext(dispatcher + NonCancellable) {
            try {
                leaveNow()
            } finally {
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
                projectionCleanupJob?.join()
                // Cancelling the scope ends every engine coroutine, including the init-time
                // watchers.
                scope.coroutineContext[Job]?.cancel()
            }
        }
    }

    /** Returns the existing connection for [userId] or builds a new one on top of the local stream. */
    private fun peer(userId: String, name: String? = null): PeerConn {
        // Any lookup, new or existing, removes the user from the invite list.
        clearInvited(userId)
        peers[userId]?.let { return it }
        val localMedia = this.localMedia
        // Throwing makes callers such as the ack and offer handlers skip this user.
        if (localMedia == null) {
            log.add("peer[$userId] не создан: локального потока нет")
            throw IllegalStateException("локальный поток недоступен — вход в звонок отменён")
        }
        val events = PeerEvents(userId)
        val peer = rtc.createPeer(userId, iceConfig(), events)
        // Remote audio starts disabled if we are suspended or on hold, or if the peer already
        // announced hold.
        peer.setRemoteAudioEnabled(!sessionSuspended && !onHold && earlyHold[userId] != true)
        // PeerEvents compares callbacks with this instance to ignore events from a replaced
        // connection.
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
        // Stored before tracks are added; if adding them fails the entry is removed and the peer
        // closed, and the error propagates.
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
        // A new peer gets our media, net and hold state right away.
        sendMediaState(userId)
        sendNetState(userId)
        if (onHold) {
            sendHoldState(userId)
        }
        // Default 9 s watchdog in case the connection never comes up.
        armWatchdog(userId)
        refreshPhase()
        syncLostBeep()
        publish()
        return conn
    }

    private fun onPeerConnectionState(userId: String, pc: RtcPeer, s: RtcState) {
        val conn = peers[userId]
        // Callbacks from a removed or recreated connection are only logged.
        if (conn == null || conn.pc != pc) {
            log.add("conn[$userId] ${s.logName} (старое соединение, пропускаем)")
            return
        }
        conn.connState = s
        log.add("conn[$userId] ${s.logName}")
        if (s == RtcState.Connected) {
            peerEverJoined = true
            recoveringPeer = false
            // The first Connected state starts the talk timer, and the caller hears the connect
            // tone.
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
            // One WeakNetMonitor per connection, made on its first Connected state; dropPeer and
            // leaveNow stop it.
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
                // A direct call whose connection closed before ever connecting gets a 400 ms
                // watchdog while fewer than 2 attempts were made. Otherwise the peer is removed,
                // with an error if it was the only one and never connected.
                if (direct && !conn.everConnected && (recoverAttempts[userId] ?: 0) < 2) {
                    armWatchdog(userId, 400L)
                } else {
                    if (!conn.everConnected && peers.size == 1) {
                        lastError = "Связь с собеседником не установилась. Попробуйте перезвонить."
                    }
                    removePeer(userId)
                }
            }
            // Disconnected gets 8 s to recover on its own before the watchdog acts.
            RtcState.Disconnected -> armWatchdog(userId, 8000L)
            else -> {}
        }
        refreshPhase()
        publish()
    }

    // ---- GroupCallEngine.8.kt ----

    suspend fun onEvent(e: SocketEvent) {
        if (e.name == "socket:disconnected") {
            // Ack на прошлом сокете уже не придёт — сразу гасим ожидание
            // ответа сервера и пересчитываем фазу.
            if (active) {
                socketDisconnectPending133 = true
                ackAfterDisconnect133 = false
                expireAck()
                refreshPhase()
                publish()
            }
            return
        }
        if (e.name == "socket:connected") {
            if (active) onSocketReconnected()
            return
        }
        // Only call:* events pass this point.
        if (!e.name.startsWith("call:")) return
        // Нет data → пустой объект.
        val d = (e.data as? JsonObject) ?: JsonObject(emptyMap())
        val eRoom = d.text("room")
        val eFrom = d.text("from")
        log.add("событие ${e.name} room=${eRoom} от=${eFrom ?: d.text("userId")}")
        // Гвард «не об этой конфе»: события чужой комнаты или чужого callId пропускаем.
        if (eRoom != null && eRoom != roomId) return
        // Events that carry no callId pass this filter.
        if (e.name in setOf("call:declined", "call:microphone-muted", "call:moderation-result", "call:invited")) {
            val eCall = d.str("callId")
            if (eCall != null && eCall != conferenceCallId) return
        }
        when (e.name) {
            "call:peers" -> onPeersList(d)
            "call:peer-joined" -> onPeerJoined(d)
            "call:peer-left" -> {
                val left = d.str("userId") ?: return
                log.add("участник $left вышел")
                removePeer(left)
            }
            "call:peer-net" -> onPeerNet(d)
            "call:busy" -> onBusy(d)
            "call:declined" -> {
                // Отклонивший — в userId или by; decline устаревшей ревизии инвайта игнорируем.
                val who = d.text("userId") ?: d.text("by") ?: ""
                // The revision check: a decline for a different revision than the stored one is
                // ignored, and it applies if either side has none. Example: 5 is stored and a
                // decline for 4 arrives, so it is ignored.
                val declineRev = d.int("inviteRevision")?.toLong()
                val knownRev = invited[who]?.inviteRevision
                if (declineRev != null && knownRev != null && declineRev != knownRev) return
                if (who.isNotEmpty()) clearInvited(who, declined = true)
                // In a direct call, a decline before anyone joined ends the call with the busy
                // tone.
                if (direct && peers.isEmpty()) {
                    log.add("собеседник отклонил вызов")
                    endWithBusy = true
                    leaveNow()
                }
            }
            "call:cancelled" -> {
                // Cancel соответствующего waiting-входящего вне комнаты.
                val cancelledRoom = d.text("roomId") ?: d.text("chatId")
                if (cancelledRoom != null && cancelledRoom == waitingCall?.roomId) {
                    setWaitingCall(null)
                    return
                }
                // В текущей комнате — собеседник отменил вызов, пока никто не подключился.
                if (cancelledRoom != null && cancelledRoom != roomId) return
                if (peers.isNotEmpty()) return
                log.add("собеседник отменил звонок")
                leaveNow()
            }
            "call:signal" -> onSignal(d)
            "call:moderation-result" -> {
                if (conferenceCallId == null || d.str("callId") != conferenceCallId) return
                // Успешный результат сбрасывает прошлую ошибку модерации.
                val code = d.str("reason")
                // An ok result clears the error; unknown reason codes get a generic text.
                val message = if (d.isTrue("ok")) null else when (code) {
                    "protected_target" -> "Недостаточно прав для управления этим участником"
                    "not_present" -> "Участник уже вышел из звонка"
                    "unsupported_target" -> "Участнику нужно обновить HEON, чтобы выключить микрофон"
                    "not_conference" -> "Управление участниками доступно после входа третьего человека"
                    else -> "Не удалось выполнить действие: проверьте права и подключение"
                }
                moderationError = message
                publish()
            }
            "call:microphone-muted" -> {
                if (!active || conferenceCallId == null) return
                if (d.str("callId") != conferenceCallId) return
                // Only a mute aimed at our own id applies.
                if (d.str("userId") != myId) return
                muted = true
                // После снятия hold микрофон останется выключенным.
                if (mutedBeforeHold != null) mutedBeforeHold = true
                localMedia?.setAudioEnabled(false)
                localSpeaking = false
                localLevel.reset()
                localMeter.reset()
                sendMediaState()
                publish()
            }
            "call:invite-failed" -> {
                // Empty reasons are ignored; the reason is shown both as lastError and as
                // inviteError.
                val note = d.text("reason")?.takeIf { it.isNotEmpty() }
                if (note != null) {
                    lastError = note
                    inviteError = note
                    publish()
                }
            }
            "call:invited" -> markInvitedNow(CallSignals.invitedFrom(d["peers"]))
        }
    }

    private fun eventCollector() = SubscribeEventsCollector(this)

    private suspend fun runAcceptIncoming(roomId: String, direct: Boolean?, video: Boolean, callerName: String) =
        joinAcceptedCall(roomId, direct, video, callerName)

    private suspend fun joinAccepted(call: WaitingCall) = joinWaitingCall(call)

    private suspend fun runStartOutgoingCall(
        chatId: String, video: Boolean, title: String, direct: Boolean, inviteUserIds: List<String>?, minimized: Boolean,
    ) = OutgoingCallAction(this, chatId, title, video, minimized, direct, inviteUserIds)()

    /** The join ack: call id, who may moderate, the invitees and the peers already in the room, to whom we offer. */
    private suspend fun onPeersList(d: JsonObject) {
        val room = roomId ?: return
        if (!active) return
        // Every call:peers counts as the ack, including answers to retried joins and rejoins.
        serverAckAt = clock.now()
        everAcked = true
        if (socketDisconnectPending133) ackAfterDisconnect133 = true
        (d.str("conferenceCallId") ?: d.str("callId"))?.let { conferenceCallId = it }
        // Moderation is allowed if the server says so or if we are the caller.
        canModerate = d.isTrue("canModerate") || (myId != null && d.str("callerId") == myId)
        markInvitedNow(CallSignals.invitedFrom(d["invited"]))
        // We offer to every member already listed, while a newcomer's offer reaches us via
        // signaling, so one side offers per pair.
        for (p in d.arr("peers").orEmpty()) {
            val entry = p as? JsonObject ?: continue
            val id = entry.text("userId") ?: continue
            // Our own id in the list is the previous socket of this device, not a peer.
            if (id == myId) {
                if (ownGhostPossible) scheduleGhostRejoin(room)
                continue
            }
            entry.text("name")?.let { peerNames[id] = it }
            // Existing connections are skipped, so a rejoin ack does not offer to them again.
            if (peers.containsKey(id)) continue
            try {
                val conn = peer(id, entry.text("name"))
                sendOffer(id, conn.pc, capAudio = true)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // A failure for one peer is logged, and the loop continues with the rest.
                log.add("offer → $id не отправлен: $t")
            }
        }
        refreshPhase()
        publish()
    }

    /** A newcomer offers to us, so only its name and invite entry are taken here. */
    private fun onPeerJoined(d: JsonObject) {
        val id = d.text("userId") ?: return
        if (id == myId) return
        log.add("участник $id вошёл")
        d.text("name")?.let { name ->
            peerNames[id] = name
            peers[id]?.name = name
        }
        // Someone arriving stops the empty-room countdown.
        emptySince = null
        clearInvited(id)
        publish()
    }

    /** The server lost (or got back) a peer's socket. */
    private fun onPeerNet(d: JsonObject) {
        // Unknown users are ignored. Lost is true for state "lost" or a lost flag, and only a
        // change republishes.
        val conn = peers[d.text("userId") ?: return] ?: return
        val lost = d.text("state") == "lost" || d.isTrue("lost")
        if (conn.serverLost == lost) return
        conn.serverLost = lost
        syncLostBeep()
        refreshPhase()
        publish()
    }

    private fun onBusy(d: JsonObject) {
        // Busy marks the invitee as declined; in a direct call that nobody joined it ends the
        // call.
        d.text("userId")?.let { clearInvited(it, declined = true) }
        if (direct && peers.isEmpty()) {
            log.add("собеседник занят")
            lastError = "Абонент занят"
            endWithBusy = true
            leaveNow()
        }
    }

    private suspend fun onSignal(d: JsonObject) {
        val from = d.text("from") ?: return
        val data = d.obj("data") ?: return
        // Unknown signal types are ignored.
        when (data.str("type")) {
            "offer" -> onRemoteOffer(from, data)
            "answer" -> onRemoteAnswer(from, data)
            "candidate" -> onRemoteCandidate(from, data)
            "media" -> onRemoteMedia(from, data)
            "netstate" -> onRemoteNetState(from, data)
            "hold" -> onRemoteHold(from, data)
            "need-offer" -> onNeedOffer(from, data)
        }
    }

    private suspend fun sendOffer(userId: String, pc: RtcPeer, capAudio: Boolean) {
        // In weak mode the SDP is tuned before it is set locally, so the local and sent
        // descriptions match.
        val offer = pc.createOffer().let { if (weak) tuneOpusForWeakNet(it, weakHub.sdpPtime) else it }
        pc.setLocalDescription(SdpKind.Offer, offer)
        // Marks awaitingAnswer only if this connection is still the user's current one; glare
        // detection in onRemoteOffer relies on it.
        peers[userId]?.takeIf { it.pc === pc }?.awaitingAnswer = true
        if (capAudio && weak) pc.capAudioBitrate(32000)
        log.add("offer → $userId")
        sendSignal(userId, CallSignals.offer(offer))
    }

    private fun onSocketReconnected() {
        val r = roomId ?: return
        log.add("сокет переподключился — входим в комнату заново")
        // Ack сохраняем, только если он пришёл уже после обрыва сокета;
        // иначе заново ждём подтверждения входа с ретраями.
        val keepAck = socketDisconnectPending133 && ackAfterDisconnect133 && serverAckAt != null
        socketDisconnectPending133 = false
        ackAfterDisconnect133 = false
        if (!keepAck) serverAckAt = null
        if (serverAckAt == null) {
            joinSentAt = clock.now()
            startJoinRetry()
        }
        refreshIdentity()
        refreshPhase()
        publish()
        // The previous socket had joined, so our own id in the next ack is treated as a ghost and
        // handled by rejoining later.
        if (joinOnLiveSocket) ownGhostPossible = true
        emitJoin(r, isVideo, initiator = false)
        sendNetState()
        if (onHold) sendHoldState()
        // ICE restart для неподключённых пиров запускает только impolite-сторона,
        // не чаще раза в 10 с (кроме состояния Failed).
        val now = clock.now()
        for ((userId, pc) in peers.entries.toList()) {
            val state = pc.connState
            if (state == RtcState.Connected) continue
            if (CallRules.polite(myId, userId)) continue
            if (pc.restarting) continue
            val lastRestart = pc.lastIceRestartAt
            // Example: the last restart was 4 s ago and the state is Disconnected, so it is
            // skipped; the same with state Failed restarts anyway.
            if (lastRestart != null && now - lastRestart < 10_000L && state != RtcState.Failed) {
                log.add("ICE restart → $userId пропущен: был недавно")
                continue
            }
            // Flagged before the launch so a second trigger skips this peer; iceRestart clears the
            // flag when done.
            pc.restarting = true
            scope.launch { iceRestart(userId, pc.pc) }
        }
    }

    // ---- GroupCallEngine.9.kt ----

    private suspend fun onRemoteOffer(from: String, data: JsonObject) {
        log.add("offer \u2190 $from")
        val conn = try {
            // An offer from an unknown user creates the connection; if that fails, the offer is
            // dropped.
            peer(from)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            log.add("offer от $from отклонён: $e")
            return
        }
        val pc = conn.pc
        val sdp = data.str("sdp") ?: return
        // Glare: an offer of ours to this user is still outstanding.
        val collision = peers[from]?.awaitingAnswer == true ||
            conn.signalingState == RtcSignalingState.HaveLocalOffer
        // The impolite side keeps its own offer and ignores theirs; the polite side rolls back and
        // accepts.
        if (collision && !CallRules.polite(myId, from)) {
            log.add("встречный offer от $from игнорируем (наша роль ведущая)")
            return
        }
        if (collision) {
            // Polite side yields: drop our own pending offer before taking theirs.
            val rolledBack = try {
                pc.rollback()
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                log.add("откат своего offer для $from не удался: $e")
                false
            }
            peers[from]?.awaitingAnswer = false
            // If the rollback fails, recoverAttempts = 1 makes recoverPeer go straight to stage 2
            // and recreate the connection.
            if (!rolledBack) {
                cancelWatchdog(from)
                recoverAttempts[from] = 1
                scope.launch { recoverPeer(from) }
                return
            }
        }
        try {
            pc.setRemoteDescription(SdpKind.Offer, sdp)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            log.add("offer от $from не применён: $e")
            return
        }
        // Candidates queued before the remote description are added now.
        flushCandidates(from)
        val answer = pc.createAnswer()
        val tuned = if (weak) tuneOpusForWeakNet(answer, weakHub.sdpPtime) else answer
        pc.setLocalDescription(SdpKind.Answer, tuned)
        if (weak) pc.capAudioBitrate(32000)
        log.add("answer \u2192 $from")
        sendSignal(from, CallSignals.answer(tuned))
        // The answerer also sends our media, net and hold state.
        sendMediaState(from)
        sendNetState(from)
        if (onHold) sendHoldState(from)
    }

    private suspend fun onRemoteAnswer(from: String, data: JsonObject) {
        log.add("answer \u2190 $from")
        val conn = peers[from] ?: return
        val sdp = data.str("sdp") ?: return
        // Answers count only while an offer of ours is outstanding; late or duplicate ones are
        // dropped.
        if (!conn.awaitingAnswer && conn.signalingState != RtcSignalingState.HaveLocalOffer) return
        try {
            conn.pc.setRemoteDescription(SdpKind.Answer, sdp)
            conn.awaitingAnswer = false
            flushCandidates(from)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            log.add("answer от $from не применён: $e")
            // A rejected answer leads to recovery through a 3 s watchdog.
            armWatchdog(from, 3000L)
        }
    }

    // ---- GroupCallEngine.10.kt ----

    private suspend fun onNeedOffer(from: String, data: JsonObject) {
        // Creates the connection if the user has none yet.
        val conn = peers[from] ?: peer(from)
        // Собеседник просит перезапуск ICE.
        if (data.isTrue("ice")) {
            iceRestart(from, conn.pc)
            return
        }
        try {
            // Собеседник просит offer — создаём и отправляем его.
            val offer = conn.pc.createOffer().let { if (weak) tuneOpusForWeakNet(it, weakHub.sdpPtime) else it }
            conn.pc.setLocalDescription(SdpKind.Offer, offer)
            conn.awaitingAnswer = true
            log.add("offer → $from (по просьбе собеседника)")
            sendSignal(from, CallSignals.offer(offer))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            log.add("need-offer от $from не отработал: $e")
        }
    }

    private fun onRemoteMedia(from: String, data: JsonObject) {
        val peer = peers[from]
        // Stored until peer() creates the connection; a later message replaces the stored one.
        if (peer == null) { earlyMedia[from] = data; return }
        val prevMuted = peer.remoteMuted
        peer.remoteMuted = data.isTrue("muted")
        peer.remoteCameraOff = data.isTrue("camOff")
        peer.remoteScreenSharing = data.isTrue("screenSharing")
        // Собеседник выключил микрофон во время речи — снимаем признак речи.
        if (peer.remoteMuted && peer.speaking) peer.speaking = false
        // Состояние микрофона сменилось — сбрасываем счёт тишины у монитора.
        if (prevMuted != peer.remoteMuted) {
            peer.monitor?.forgetSilence()
            syncLostBeep()
        }
        publish()
    }

    private fun onRemoteNetState(from: String, data: JsonObject) {
        val peer = peers[from]
        val recovering = data.str("state") == "recovering"
        // Stored until the connection exists.
        if (peer == null) { earlyRecovering[from] = recovering; return }
        if (peer.remoteRecovering != recovering) {
            peer.remoteRecovering = recovering
            if (recovering) peer.speaking = false
            syncLostBeep(); publish()
        }
        // Собеседник восстановился после обрыва — перезапускаем ICE. Но если наш
        // мост в это время жив и голос идёт — не разрушаем его лишней ренегоциацией.
        if (!recovering && peer.everConnected) {
            // dead means no restart in the last 3 s, or none ever. Example: a restart 1 s ago is
            // skipped; 5 s ago with no voice arriving restarts.
            val dead = peer.lastIceRestartAt?.let { clock.now() - it > 3000 } ?: true
            val voiceAlive = peer.connState == RtcState.Connected &&
                    peer.monitor?.probe?.voiceArriving != false  // null = зонд ещё не говорил
            if (dead && !voiceAlive) {
                log.add("собеседник восстановился — пере-согласование сразу")
                scope.launch { iceRestart(from, peer.pc) }
            }
        }
    }

    /** Собеседник «на удержании» — глушим/поднимаем чужие дорожки локально. */
    private fun onRemoteHold(from: String, data: JsonObject) {
        val peer = peers[from]
        val on = data.isTrue("on")
        // Stored so the connection starts with remote audio off.
        if (peer == null) { earlyHold[from] = on; return }
        if (peer.remoteHold == on) return
        peer.remoteHold = on
        // Remote audio is cut locally for a held peer.
        applyRemoteAudio()
        // На удержании собеседник не говорит; счёт тишины начинаем заново.
        if (on) peer.speaking = false
        peer.monitor?.forgetSilence()
        syncLostBeep()
        publish()
    }

    private suspend fun onRemoteCandidate(from: String, data: JsonObject) {
        // Unparseable candidates are ignored.
        val cand = CallSignals.parseCandidate(data.obj("candidate")) ?: return
        val peer = peers[from]
        // Before the connection exists, candidates wait in earlyCandidates; before the remote
        // description is set, they wait in pending; after that they are added directly.
        if (peer == null) { earlyCandidates.getOrPut(from) { mutableListOf() }.add(cand); return }
        if (!peer.remoteSet) peer.pending.add(cand)
        else try {
            peer.pc.addIceCandidate(cand)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Неподошедший кандидат пропускаем.
        }
    }

    /** Удалённое описание выставлено — применяем отложенные кандидаты. */
    private suspend fun flushCandidates(from: String) {
        val peer = peers[from] ?: return
        // Set before draining, so candidates arriving from now on go straight to the connection.
        peer.remoteSet = true
        val pending = peer.pending.toList(); peer.pending.clear()
        pending.forEach {
            try {
                peer.pc.addIceCandidate(it)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Неподошедший кандидат пропускаем.
            }
        }
    }

    private fun sendSignal(to: String, data: JsonObject) {
        // Signals are dropped when there is no room.
        val room = roomId ?: return
        signaling.emit("call:signal", CallSignals.signal(room, to, data))
    }

    // ---- GroupCallEngine.11.kt ----

    private fun onPeerFailed(userId: String) {
        val conn = peers[userId] ?: return
        if (!active) return
        log.add("связь с $userId разорвалась — пробуем восстановить")
        recoveringPeer = true
        conn.recoveryTimer?.cancel()
        // If the peer is still not connected 12 s later, reportRecoveryFailed sets an error while
        // attempts go on.
        conn.recoveryTimer = scope.launch {
            delay(12_000)
            val current = peers[userId]
            if (current != null && current.connState != RtcState.Connected) {
                log.add("восстановить связь с $userId пока не удалось — продолжаем попытки")
                reportRecoveryFailed(userId)
            }
        }
        refreshPhase()
        val polite = CallRules.polite(myId, userId)
        // Only the impolite side starts the ICE restart here, once per restart.
        if (!polite && !conn.restarting) {
            conn.restarting = true
            scope.launch { iceRestart(userId, conn.pc) }
        }
    }

    private fun reportRecoveryFailed(userId: String) {
        if (!active) return
        // No error while any peer is still connected.
        if (peers.values.any { it.connState == RtcState.Connected }) return
        // The wording depends on whether this peer, or anyone if it is gone, ever connected.
        lastError = if (peers[userId]?.everConnected ?: peerEverJoined) {
            "Связь прервалась. Попробуйте перезвонить."
        } else {
            "Связь с собеседником не установилась. Попробуйте перезвонить."
        }
        // Attempts are reset, and a 15 s watchdog runs the recovery cycle again from stage 1.
        if (peers.containsKey(userId)) {
            recoverAttempts.remove(userId)
            armWatchdog(userId, 15_000L)
        }
        publish()
    }

    private suspend fun iceRestart(userId: String, pc: RtcPeer) {
        log.add("ICE restart → $userId")
        // Timestamp read by the restart throttles in onSocketReconnected and onRemoteNetState.
        peers[userId]?.lastIceRestartAt = clock.now()
        try {
            pc.restartIce()
            sendOffer(userId, pc, capAudio = true)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (t: Throwable) {
            log.add("ICE restart с $userId не удался: $t")
        } finally {
            // Cleared whether the restart succeeded or not, so later triggers can try again.
            peers[userId]?.restarting = false
        }
    }

    /**
     * Replaces any pending watchdog for the user. After delayMs recovery runs unless ICE is
     * Connected or Completed or the connection is Connected; the default is 9 s.
     */
    private fun armWatchdog(userId: String, delayMs: Long = 9_000L) {
        if (!active) return
        watchdogs.remove(userId)?.cancel()
        watchdogs[userId] = scope.launch {
            delay(delayMs)
            if (!active) return@launch
            if (peers[userId]?.iceState == IceState.Connected ||
                peers[userId]?.iceState == IceState.Completed ||
                peers[userId]?.connState == RtcState.Connected
            ) return@launch
            recoverPeer(userId)
        }
    }

    private fun cancelWatchdog(userId: String) {
        watchdogs.remove(userId)?.cancel()
    }

    suspend fun recoverPeer(userId: String) {
        if (!active) return
        watchdogs.remove(userId)
        val conn = peers[userId]
        if (conn?.connState == RtcState.Connected) return
        val attempts = recoverAttempts[userId] ?: 0
        // A missing or closed connection skips the ICE restart and goes straight to recreation.
        val nextAttempt = (if (attempts < 1 && (conn == null || conn.connState == RtcState.Closed)) 1 else attempts) + 1
        recoverAttempts[userId] = nextAttempt
        recoveringPeer = true
        log.add("сторож[$userId] попытка $nextAttempt")
        refreshPhase()
        try {
            when {
                // Stage 1 keeps the connection: the polite side asks for an offer, the impolite
                // side restarts ICE.
                nextAttempt == 1 && conn != null -> {
                    val polite = CallRules.polite(myId, userId)
                    if (polite) sendSignal(userId, CallSignals.needOffer()) else iceRestart(userId, conn.pc)
                    armWatchdog(userId, 11_000L)
                }
                // Stage 2 drops the connection without hanging up; the impolite side offers on a
                // new one, the polite side asks for an offer.
                nextAttempt == 2 -> {
                    log.add("пересоздаём соединение с $userId")
                    dropPeer(userId, hangup = false)
                    if (CallRules.polite(myId, userId)) {
                        sendSignal(userId, CallSignals.needOffer())
                        armWatchdog(userId, 14_000L)
                    } else {
                        val fresh = peer(userId)
                        sendOffer(userId, fresh.pc, capAudio = true)
                        log.add("offer → $userId (после пересоздания)")
                        armWatchdog(userId, 14_000L)
                    }
                }
                else -> {
                    log.add("сторож[$userId] попытки исчерпаны")
                    reportRecoveryFailed(userId)
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (t: Throwable) {
            log.add("сторож[$userId] попытка $nextAttempt сорвалась: $t")
            // A failed attempt is retried by an 8 s watchdog if the peer still exists; otherwise
            // the failure is reported.
            if (peers.containsKey(userId)) armWatchdog(userId, 8_000L) else reportRecoveryFailed(userId)
        }
    }

    private fun dropPeer(userId: String, hangup: Boolean = true) {
        earlyCandidates.remove(userId)
        earlyMedia.remove(userId)
        earlyRecovering.remove(userId)
        earlyHold.remove(userId)
        cancelWatchdog(userId)
        // Recreation (hangup = false) keeps the attempt count, so the next stage follows.
        if (hangup) recoverAttempts.remove(userId)
        val conn = peers.remove(userId)
        if (conn != null) {
            conn.recoveryTimer?.cancel()
            conn.monitor?.stop()
            conn.pc.close()
            conn.videoTrack = null
            log.add("соединение с $userId снято")
            applyVideoLimits()
            refreshPhase()
            syncLostBeep()
            syncCallService()
            publish()
        }
        // Hold ends when the last peer leaves, since nobody is left to hold for.
        if (hangup && peers.isEmpty() && onHold) {
            clearHold()
            syncLostBeep()
            publish()
        }
        // Losing the last peer ends the call if someone ever connected or the call is direct.
        if (hangup && conn != null && active && peers.isEmpty() && (peerEverJoined || direct)) {
            leaveNow()
        }
    }

    private fun removePeer(userId: String) = dropPeer(userId)

    /**
     * A null target means every current peer.
     */
    private fun recipients(to: String?): List<String> =
        if (to != null) listOf(to) else peers.keys.toList()

    // ---- GroupCallEngine.12.kt ----

    // --- sygnalizacja i stan mediów ---

    internal fun sendMediaState(to: String? = null) {
        if (!active || roomId == null) return
        // The camera counts as off when there is no local video track at all.
        val data = CallSignals.media(muted, cameraOff || !hasLocalVideo, localMedia?.screenSharing == true)
        for (peer in recipients(to)) {
            sendSignal(peer, data)
        }
    }

    private fun sendNetState(to: String? = null) {
        if (!active || roomId == null) return
        val data = CallSignals.netState(netStateSent)
        for (peer in recipients(to)) {
            sendSignal(peer, data)
        }
    }

    private fun sendHoldState(to: String? = null) {
        if (!active || roomId == null) return
        val data = CallSignals.hold(onHold)
        for (peer in recipients(to)) {
            sendSignal(peer, data)
        }
    }

  // сообщаем собеседникам, только когда признак потери сети меняется
    private fun syncNetState() {
        // Recovering and NetLost count as lost.
        val nowLost = phase == CallPhase.Recovering || phase == CallPhase.NetLost
        if (nowLost == netStateSent) return
    netStateSent = nowLost
    sendNetState()
    }

    /**
     * Авто-удержание, когда звук забирает система, и снятие его, когда звук возвращается.
     */
    private fun autoHold(on: Boolean) {
        // Focus loss holds only when not already on hold, so a manual hold is never marked
        // autoHeld. Focus gain lifts only an auto hold, and while suspended it only forgets the
        // flag.
        if (!active) return
        if (on) { if (!onHold) { autoHeld = true; log.add("звук забрала система (скорее всего звонок по телефону) — удержание"); setHoldNow(true) } }
        else { if (autoHeld) { if (sessionSuspended) { autoHeld = false; return }; autoHeld = false; log.add("звук вернулся — снимаем удержание"); setHoldNow(false) } }
    }

    /**
     * Called from outside, this hops onto the engine.
     */
    override fun setHold(on: Boolean) = onEngine { setHoldNow(on) }

    private fun setHoldNow(on: Boolean) {
        if (!active || on == onHold) return
        // Screen sharing is stopped before going on hold.
        if (on && (localMedia?.screenSharing == true || screenShareBusy)) stopScreenSharing()
        onHold = on

        if (on) {
      mutedBeforeHold = muted; cameraOffBeforeHold = cameraOff
      // на удержании микрофон и камера выключены, прежнее состояние запоминаем
      muted = true
      cameraOff = true
      localSpeaking = false
      localLevel.reset()
      localMeter.reset()
    } else {
      // With nothing saved, leaving hold unmutes and turns the camera on.
      muted = mutedBeforeHold ?: false
      cameraOff = cameraOffBeforeHold ?: false
      mutedBeforeHold = null
      cameraOffBeforeHold = null
    }
        applyLocalTracks()
    log.add(if (on) "разговор на удержании" else "удержание снято")
        sendHoldState()
        sendMediaState()
        syncLostBeep()
    publish()
    }

  /** Снимает удержание, когда разговаривать больше не с кем. */
    private fun clearHold() {
        // Like leaving hold, but it sends nothing and does not publish, since there are no peers
        // left; callers publish.
        if (!onHold) return
        onHold = false
        muted = mutedBeforeHold ?: false
        cameraOff = cameraOffBeforeHold ?: false
        mutedBeforeHold = null
        cameraOffBeforeHold = null
        applyLocalTracks()
    log.add("удержание снято (разговаривать больше не с кем)")
    }

  /** Включает или выключает свои аудио- и видеодорожки по текущему состоянию. */
    private fun applyLocalTracks() {
        // Mute, hold and suspension all disable the microphone; suspension and the camera flag
        // disable video.
        localMedia?.setAudioEnabled(!sessionSuspended && !onHold && !muted)
        localMedia?.setVideoEnabled(!sessionSuspended && !cameraOff)
        applyRemoteAudio()
    }

  /** Включает или выключает звук собеседников. */
    private fun applyRemoteAudio() {
        for (p in peers.values) {
            // Each peer's audio also stays off while that peer is on hold.
            p.pc.setRemoteAudioEnabled(!sessionSuspended && !onHold && !p.remoteHold)
        }
    }

    // --- ожидающий вызов ---

    private fun setWaitingCall(call: WaitingCall?) {
        // A repeat of the same room and callId does nothing.
        if (waitingCall?.roomId == call?.roomId && waitingCall?.callId == call?.callId) return
        waitingCall = call
        log.add(
            if (call == null) "ожидающий вызов снят"
            else "ожидающий вызов от " + call.callerName + " (" + call.roomId + ")"
        )
        publish()
    }

    /**
     * The current call ends before the waiting one is joined, in a separate coroutine.
     */
    override fun acceptWaiting() = onEngine {
        val call = waitingCall ?: return@onEngine
        waitingCall = null
        signaling.emit("call:accepted", CallSignals.room(call.roomId))
        log.add("отвечаем на ожидающий вызов " + call.roomId + ", текущий разговор завершаем")
        leaveNow()
        scope.launch { joinAccepted(call) }
    }

    override fun declineWaiting() = onEngine {
        val call = waitingCall ?: return@onEngine
        waitingCall = null
        signaling.emit("call:decline", CallSignals.decline(call.roomId, true))
        log.add("ожидающий вызов отклонён")
        publish()
    }

    // --- stan rozmówców ---

    private val anyPeerBroken: Boolean
        get() = peers.values.isNotEmpty() && peers.values.any { p ->
            !p.remoteMuted && !p.remoteHold && (
                p.serverLost || p.connState == RtcState.Failed ||
                    p.connState == RtcState.Closed || p.connState == RtcState.Disconnected ||
                    (p.monitor?.probe?.voiceArriving == false)
                )
        }

  /** Кто-то из собеседников восстанавливает связь (и он не на удержании). */
    private val peerRecovering: Boolean
        get() = peers.values.isNotEmpty() && peers.values.any { p -> p.remoteRecovering && !p.remoteHold }

  /** Кто-то из собеседников на удержании. */
    private val heldByPeer: Boolean
        get() = peers.values.isNotEmpty() && peers.values.any { it.remoteHold }

    // --- sieć: nasłuch i reagowanie na zmianę ---

    private fun startNetWatch() {
        // The first kind is read synchronously, with errors counted as Other. Changes are
        // collected until leave, and a failing collector just ends the watch.
        netJob?.cancel()
        netKind = null
        netNoneSince = null
        netSwitchAt = null
        netSwitchPending = false
        val kind = try {
            net.current()
        } catch (e: Throwable) {
            NetKind.Other
        }
        netKind = kind
        if (kind == NetKind.None) netNoneSince = clock.now()
        if (kind != NetKind.None) lastRealNetKind = kind
        netJob = scope.launch {
            try {
                net.changes().collect { onNetKindChanged(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
            }
        }
    }

    private fun stopNetWatch() {
        netJob?.cancel()
        netJob = null
        netDebounce?.cancel()
        netDebounce = null
        netKind = null
        netNoneSince = null
        netSwitchAt = null
        netSwitchPending = false
    }

    internal fun onNetKindChanged(kind: NetKind) {
        if (!active) return
        val was = netKind
        if (was == kind) return
        netKind = kind
        // Only a move into None starts the no-network clock; any other kind clears it.
        netNoneSince = if (kind == NetKind.None) clock.now() else null
        log.add("сеть: " + (was?.logName ?: "неизвестно") + " → " + kind.logName)
        scheduleNetworkSwitch(was, kind)
        publish()
    }

    // переключение сети обрабатываем с задержкой, чтобы быстрые смены схлопнулись в одну
    private fun scheduleNetworkSwitch(was: NetKind?, kind: NetKind) {
        // The first known kind schedules nothing. Example: Wifi to Cellular schedules a switch;
        // Cellular to None within 800 ms cancels it and marks it pending; None to Cellular then
        // schedules again.
        if (was == null) return
        if (netDebounce != null) {
            netDebounce?.cancel()
            netDebounce = null
            if (kind == NetKind.None) netSwitchPending = true
        }
        if (kind != NetKind.None && (kind != lastRealNetKind || netSwitchPending)) {
            netSwitchPending = false
            lastRealNetKind = kind
            netSwitchAt = clock.now()
            netDebounce = scope.launch {
                delay(800L)
                netDebounce = null
                onNetworkSwitched()
            }
        }
    }

    // ---- GroupCallEngine.13.kt ----

  private fun onNetworkSwitched() {
    val roomId = this.roomId
    // Nothing to renegotiate without peers.
    if (!active || roomId == null || peers.isEmpty()) return
    log.add("сеть сменилась — перезапускаем ICE и входим в комнату заново")
    // Attempts are reset, so watchdogs after the switch start from stage 1.
    recoverAttempts.clear()
    emitJoin(roomId, isVideo, false)
    for ((id, conn) in peers.entries.toList()) {
      if (conn.restarting) continue
      // Невежливая сторона сама перезапускает ICE, вежливая просит оффер.
      if (!CallRules.polite(myId, id)) {
        conn.restarting = true
        scope.launch { iceRestart(id, conn.pc) }
      } else {
        sendSignal(id, CallSignals.needOffer())
      }
      // A 6 s watchdog per peer catches a restart that does not complete.
      armWatchdog(id, 6000L)
    }
    refreshPhase()
  }

  /** Опрос уровней каждые 250 мс: решение «говорит» — раз в четыре такта,
   *  метры в промежутках — только при открытом экране. */
  private fun startLevelPolling() {
    levelJob?.cancel()
    levelJob = scope.launch {
      var tick = 0
      while (isActive) {
        delay(250L)
        // tick cycles through 1, 2, 3 and 0, and the decision falls on 0, so it comes every 1 s (4
        // × 250 ms).
        tick = (tick + 1) % 4
        val decide = tick == 0
        if (!decide && !screenOpen) continue
        try {
          pollLevels(decide)
        } catch (e: CancellationException) {
          throw e
        } catch (e: Throwable) {
          log.add("громкость: сбой — $e")
        }
      }
    }
  }

  /**
   * Clears the local speaking state so a stale level is not published after leave.
   */
  private fun stopLevelPolling() {
    levelJob?.cancel()
    levelJob = null
    localLevel.reset()
    localMeter.reset()
    localSpeaking = false
  }

  private suspend fun pollLevels(decide: Boolean = true) {
    // Levels come from peer stats, so nothing is measured without peers, even our own microphone.
    if (!active || peers.isEmpty()) return
    var localDone = false
    var changed = false
    for (id in peers.keys.toList()) {
      val conn = peers[id] ?: continue
      if (decide) {
        conn.monitor?.takeAudioDiagnostic()?.let { log.add(it) }
      }
      val stats = try {
        conn.pc.stats()
      } catch (e: CancellationException) {
        throw e
      } catch (_: Throwable) {
        continue
      }
      // Skipped if the connection was replaced while the stats were loading.
      if (peers[id] !== conn) continue

      var inEnergy: Any? = null
      var inDuration: Any? = null
      var inLevel: Any? = null
      var srcEnergy: Any? = null
      var srcDuration: Any? = null
      var srcLevel: Any? = null
      for (stat in stats) {
        val values = stat.values
        if (values["kind"] != "audio" && values["mediaType"] != "audio") continue
        // The first inbound-rtp or track entry gives the remote values; the first media-source
        // gives our own microphone.
        when (stat.type) {
          "inbound-rtp", "track" -> {
            if (inEnergy == null) inEnergy = values["totalAudioEnergy"]
            if (inDuration == null) inDuration = values["totalSamplesDuration"]
            if (inLevel == null) inLevel = values["audioLevel"]
          }
          "media-source" -> {
            if (srcEnergy == null) srcEnergy = values["totalAudioEnergy"]
            if (srcDuration == null) srcDuration = values["totalSamplesDuration"]
            if (srcLevel == null) srcLevel = values["audioLevel"]
          }
        }
      }

      if (decide) {
        var speaking = conn.level.update(inEnergy, inDuration, inLevel)
        // Muted or held peers never count as speaking; a null result leaves the flag unchanged.
        if (conn.remoteMuted || conn.remoteHold) speaking = false
        if (speaking != null && speaking != conn.speaking) {
          conn.speaking = speaking
          changed = true
        }
      }
      val before = conn.meter.value
      val after = if (!conn.remoteMuted && !conn.remoteHold)
        conn.meter.update(inEnergy, inDuration, inLevel)
      else conn.meter.silence()
      // Meter changes republish only for a speaking peer while the screen is open.
      if (after != before && conn.speaking && screenOpen) changed = true

      // Свой микрофон меряем по media-source первого пира, где он есть.
      if (!localDone && (srcEnergy != null || srcLevel != null)) {
        if (decide) {
          val speaking = if (muted) false else localLevel.update(srcEnergy, srcDuration, srcLevel)
          if (speaking != null && speaking != localSpeaking) {
            localSpeaking = speaking
            changed = true
          }
        }
        val localBefore = localMeter.value
        val localAfter = if (muted) localMeter.silence()
        else localMeter.update(srcEnergy, srcDuration, srcLevel)
        if (localAfter != localBefore && localSpeaking && screenOpen) changed = true
        localDone = true
      }
    }
    if (changed) publish()
  }

  override fun muteParticipant(userId: String) {
    moderateParticipant(userId, "mute")
  }

  override fun kickParticipant(userId: String) {
    moderateParticipant(userId, "kick")
  }

  private fun moderateParticipant(userId: String, action: String) = onEngine {
    val roomId = this.roomId ?: return@onEngine
    val callId = conferenceCallId ?: return@onEngine
    // Needs an active conference, moderation rights, a live socket and the target among current
    // peers.
    if (!active || !conference || !canModerate || !signaling.connected || userId !in peers) return@onEngine
    moderationError = null
    signaling.emit("call:moderate", CallSignals.moderate(roomId, callId, userId, action))
    publish()
  }

  override fun toggleMute() = onEngine {
    // Mute cannot be toggled on hold or while suspended, since those states own the microphone.
    if (onHold || sessionSuspended) return@onEngine
    val wasMuted = muted
    muted = !wasMuted
    // Enabled gets the old muted value, so the track follows the new muted flag.
    localMedia?.setAudioEnabled(wasMuted)
    if (muted) {
      localSpeaking = false
      localLevel.reset()
      localMeter.reset()
    }
    sendMediaState()
    publish()
  }

  override fun toggleCamera() = onEngine {
    toggleCameraNow()
  }

  private fun toggleCameraNow() {
    if (localMedia?.screenSharing == true) return
    // The camera flag is locked while screen sharing is running or changing, on hold and while
    // suspended.
    if (screenShareBusy || onHold || sessionSuspended) return
    val wasOff = cameraOff
    cameraOff = !wasOff
    localMedia?.setVideoEnabled(wasOff)
    sendMediaState()
    publish()
  }

  override fun enableVideo() = onEngine {
    // UNDISPATCHED starts the video enable inline on the engine thread, up to its first
    // suspension.
    scope.launch(start = CoroutineStart.UNDISPATCHED) { enableVideoNow() }
  }

  override fun setGameCamera(roomId: String, enabled: Boolean) = onEngine {
    applyGameCamera(roomId, enabled)
  }

    // ---- GroupCallEngine.14.kt ----

    private fun applyGameCamera(room: String, enabled: Boolean) {
        onEngine {
            val media = localMedia ?: return@onEngine
            if (!canChangeGameCamera(room, media)) return@onEngine
            // Disabling turns the camera off only if it is on.
            if (!enabled) {
                if (media.hasVideo && !cameraOff) toggleCameraNow()
                return@onEngine
            }
            if (media.hasVideo) {
                if (media.cameraFront) {
                    if (cameraOff) toggleCameraNow()
                } else {
                    // the game camera has to be the front one
                    media.switchCamera {
                        onEngine {
                            if (canChangeGameCamera(room, media) && media.cameraFront && cameraOff) {
                                toggleCameraNow()
                            } else {
                                publish()
                            }
                        }
                    }
                }
            } else {
                // Without a video track, a front camera is added and then every peer is
                // renegotiated.
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    if (!addLocalCamera(frontOnly = true) || !canChangeGameCamera(room, media)) return@launch
                    peers.entries.toList().forEach { (userId, conn) -> renegotiate(userId, conn.pc) }
                }
            }
        }
    }

    /**
     * localMedia must still be the same object, so a callback from an older call does nothing.
     */
    internal fun canChangeGameCamera(room: String, media: RtcLocalMedia): Boolean =
        active && roomId == room &&
            localMedia === media &&
            !onHold &&
            !sessionSuspended &&
            !media.screenSharing &&
            !screenShareBusy

    internal suspend fun enableVideoNow() {
        if (localMedia?.screenSharing == true || screenShareBusy) return
        val media = localMedia ?: return
        if (onHold || sessionSuspended) return
        // With a video track already present, this only toggles the camera flag.
        if (hasLocalVideo) {
            toggleCameraNow()
            return
        }
        // Blocked opens the app settings; Denied just stops.
        when (permissions.ensureCamera()) {
            CameraAccess.Granted -> Unit
            CameraAccess.Blocked -> {
                permissions.openAppSettings(); return
            }

            CameraAccess.Denied -> return
        }
        if (!addLocalCamera()) return
        // Every peer is renegotiated so the new video track is offered.
        peers.entries.toList().forEach { (userId, conn) -> renegotiate(userId, conn.pc) }
    }

    internal suspend fun addLocalCamera(frontOnly: Boolean = false): Boolean {
        val media = localMedia ?: return false
        // With frontOnly, an existing track counts only if it is the front camera.
        if (media.hasVideo) return !frontOnly || media.cameraFront
        // For the front-only path, video is disabled before the camera is added, so it starts
        // paused.
        if (frontOnly) media.setVideoEnabled(false)
        val added = try {
            if (frontOnly) {
                media.addFrontCamera()
            } else {
                media.addCamera()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            return false
        }
        // If the media was replaced or the call ended while the camera was added, the result is
        // false.
        if (!added || localMedia !== media || !active) return false
        return try {
            // The front camera stays paused while on hold, suspended or screen sharing.
            val keepPaused = frontOnly && (onHold || sessionSuspended || media.screenSharing || screenShareBusy)
            if (frontOnly && !media.screenSharing && !screenShareBusy) media.setVideoEnabled(!keepPaused)
            peers.values.forEach { it.pc.addLocalVideo(media) }
            applyVideoLimits()
            isVideo = true
            cameraOff = keepPaused
            syncProximity()
            syncCallService()
            sendMediaState()
            // Gaining video switches audio to the speaker.
            setSpeakerNow(true)
            publish()
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            false
        }
    }

    override fun startScreenSharing(consent: Intent) {
        onEngine {
            val media = localMedia ?: return@onEngine
            // Start is ignored without a call, on hold, while busy, or while already sharing.
            if (!active || onHold || screenShareBusy || media.screenSharing) return@onEngine
            screenShareBusy = true
            screenShareStopRequested = false
            screenShareError = null
            val generation = ++screenShareGeneration
            // The camera and video flags are saved so the previous state can be restored after
            // sharing.
            cameraOffBeforeShare = cameraOff
            isVideoBeforeShare = isVideo
            publish()
            scope.launch(block = StartScreenSharingLambda(this, media, consent, generation))
        }
    }

    private fun releaseProjection(media: RtcLocalMedia?) {
        // NonCancellable lets the projection cleanup finish even if the caller is cancelled
        projectionCleanupJob = scope.launch(NonCancellable, CoroutineStart.UNDISPATCHED) {
            releaseProjectionNow(media)
        }
    }

    override fun stopScreenSharing() {
        onEngine {
            // Recorded even while busy, so a start or stop in progress leaves the request set.
            screenShareStopRequested = true
            if (screenShareBusy) return@onEngine
            val media = localMedia ?: return@onEngine
            if (!media.screenSharing) return@onEngine
            screenShareBusy = true
            publish()
            scope.launch(block = StopScreenSharingLambda(media, this))
        }
    }

    internal suspend fun renegotiate(userId: String, pc: RtcPeer) {
        try {
            // A failed renegotiation is swallowed so the remaining peers still get their offers.
            sendOffer(userId, pc, capAudio = true)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
        }
    }

    internal fun applyVideoLimits() {
        if (localMedia?.screenSharing == true) {
            // A screen share is capped at 1.5 Mbit/s and 15 fps at full scale, whatever the peer
            // count.
            peers.values.forEach { it.pc.capVideo(1_500_000, 15, 1.0) }
            videoCapped = true
            return
        }
        // Direct calls and calls with fewer than 2 peers stay uncapped, unless caps are on, in
        // which case the code below lifts them.
        if ((direct && !videoCapped) || (peers.size < 2 && !videoCapped)) return
        // with two or more peers the camera is sent in reduced quality
        val crowded = peers.size >= 2
        val boost = if (crowded) 180_000 else 1_200_000
        val fps = if (crowded) 15 else VIDEO_FPS
        // The scale brings the width down to 320: 1280 gives 4.0, and an unknown or ≤ 320 width
        // gives 2.0.
        val resolutionScale = if (crowded) {
            localMedia?.videoWidth?.takeIf { it > 320 }?.toDouble()?.div(320.0) ?: 2.0
        } else 1.0
        peers.values.forEach {
            runCatching {
                it.pc.capVideo(boost, fps, resolutionScale)
            }
        }
        if (crowded != videoCapped) {
            this.log.add(
                if (crowded) "видео зажато: 320x240, 15 к/с"
                else "видео вернули в обычное качество"
            )
        }
        videoCapped = crowded
    }

    override fun switchCamera() {
        onEngine {
            try {
                // The switch callback publishes on the engine once the camera has changed.
                localMedia?.switchCamera {
                    onEngine { publish() }
                }
            } catch (error: Throwable) {
                // a failed camera switch keeps the current camera
            }
        }
    }

    private val routeSettling: Boolean
        get() = routeCommandAt?.let { clock.now() - it < ROUTE_SETTLE_MS } == true

    /**
     * Resets Bluetooth and the picked id, marks a device of the matching type as selected, and
     * stamps the route time so device polling does not override it.
     */
    private fun setSpeakerNow(on: Boolean, explicitReceiver: Boolean = false) {
        speakerOn = on
        bluetoothOn = false
        pickedDeviceId = null
        // Only an explicit earpiece choice pins the receiver for later reconnects.
        receiverPinned = !on && explicitReceiver
        routeCommandAt = clock.now()
        // The speaker route marks the first speaker; an explicit earpiece marks the receiver; a
        // plain earpiece prefers a wired device, then the receiver.
        markSelectedId(
            when {
                on -> firstIdOfType("speaker")
                explicitReceiver -> firstIdOfType("receiver")
                else -> firstIdOfType("wired") ?: firstIdOfType("receiver")
            }
        )
        publish()
        // routing failures are ignored, the selection is still published
        if (on) {
            try {
                audio.setSpeaker(true)
            } catch (error: Throwable) {
            }
        } else {
            try {
                if (explicitReceiver) audio.routeReceiver() else audio.setSpeaker(false)
            } catch (error: Throwable) {
            }
        }
        // Proximity depends on the route, so it is synced after routing.
        syncProximity()
        publish()
    }

    private fun setBluetoothNow() {
        speakerOn = false
        bluetoothOn = true
        pickedDeviceId = null
        receiverPinned = false
        routeCommandAt = clock.now()
        // The first Bluetooth device in the list is marked selected, if there is one.
        markSelectedId(firstIdOfType("bluetooth"))
        publish()
        try {
            audio.preferBluetooth()
        } catch (error: Throwable) {
        }
        syncProximity()
        publish()
    }

    private fun selectedAudioDevice(): CallAudioDevice? = audioDevices.firstOrNull { it.selected }

    override fun refreshAudioDevices() {
        onEngine {
            refreshAudioDevicesNow()
        }
    }

    // ---- GroupCallEngine.15.kt ----

  private fun refreshAudioDevicesNow() {
    // Skipped while not in a call or within ROUTE_SETTLE_MS of a route command.
    if (!active || routeSettling) return
    val list = runCatching { audio.devices() }.getOrDefault(emptyList())
    // An empty or failed list keeps the previous one.
    if (!active || list.isEmpty()) return
    val wasSpeaker = speakerOn
    val wasBluetooth = bluetoothOn
    val hadBt = btAvailable
    val sameDevices = CallRules.sameDevices(list, audioDevices)
    audioDevices = list
    // The route flags follow the device marked selected in the new list.
    selectedAudioDevice()?.let {
      speakerOn = it.isSpeaker
      bluetoothOn = it.isBluetooth
    }
    btAvailable = list.any { it.isBluetooth }
    syncProximity()
    // Публикуем только если изменился список устройств или маршрут.
    if (!sameDevices || wasSpeaker != speakerOn || wasBluetooth != bluetoothOn || hadBt != btAvailable) publish()
  }

  /** Выбор устройства возвращает статус: неизвестный id не стирает выбор. */
  override suspend fun selectAudioDevice(id: String): Boolean =
      withContext(dispatcher) { selectAudioDeviceNow(id) }

  private fun selectAudioDeviceNow(id: String): Boolean {
    // An empty id selects nothing and reports failure.
    if (id.isEmpty()) {
      return false
    }
    // Generic names map to the route commands and always report success.
    when (id) {
      "speaker" -> {
        setSpeakerNow(true)
        return true
      }

      "receiver" -> {
        setSpeakerNow(false, explicitReceiver = true)
        return true
      }

      "wired" -> {
        setSpeakerNow(false)
        return true
      }

      "bluetooth" -> {
        setBluetoothNow()
        return true
      }
    }
    // Stamped before select, so a device poll during the call cannot undo it.
    routeCommandAt = clock.now()
    // A throwing select counts as false, and then nothing else changes.
    val ok = runCatching { audio.select(id) }.getOrDefault(false)
    if (ok) {
      pickedDeviceId = id
      receiverPinned = false
      val picked = deviceById(id)
      speakerOn = picked?.isSpeaker == true
      bluetoothOn = picked?.isBluetooth == true
      markSelectedId(id)
      syncProximity()
      log.add("звук направлен в «${picked?.title ?: id}»")
      publish()
    }
    return ok
  }

  private fun deviceById(id: String): CallAudioDevice? = audioDevices.firstOrNull { it.id == id }

  private fun firstIdOfType(type: String): String? = audioDevices.firstOrNull { it.type == type }?.id

  /** Помечает выбранным устройство с данным id, если оно есть в списке. */
  private fun markSelectedId(id: String?) {
    // Unknown or null ids leave the current selection as it is.
    if (id == null || audioDevices.isEmpty()) return
    if (audioDevices.none { it.id == id }) return
    audioDevices = audioDevices.map { it.copy(selected = it.id == id) }
  }

  override fun cycleAudioRoute() {
    onEngine {
      // The cycle goes Bluetooth to earpiece, speaker to Bluetooth (or earpiece without it), and
      // earpiece to speaker.
      if (bluetoothOn) setSpeakerNow(on = false)
      else if (speakerOn) {
        if (btAvailable) setBluetoothNow()
        else setSpeakerNow(on = false)
      } else setSpeakerNow(on = true)
    }
  }

  override fun setScreenOpen(open: Boolean) {
    onEngine {
      screenOpen = open
      publish()
    }
  }

  override fun pickPeersShown() {
    onEngine {
      pickPeers = false
      publish()
    }
  }

  override fun leave() {
    onEngine { leaveNow() }
  }

  /**
   * Also used from inside the engine; it runs on the caller's thread, with no hop.
   */
  internal fun leaveNow() {
    val busy = endWithBusy
    endWithBusy = false
    // joinGen is bumped first, so a join suspended on permissions or media abandons itself.
    joinGen++
    clientJoinAttemptId = null
    // Read before selectedInviteUserIds is cleared, since the event name depends on it.
    val completedJoinEvent = joinEventName()
    selectedInviteUserIds = null
    // The service, proximity and sounds are stopped even when no call is active.
    stopCallService()
    forceProximityOff()
    ringbackOn = false
    runCatching { sounds.ringbackStop() }
    lostBeepOn = false
    runCatching { sounds.lostBeepStop() }
    ringTimeout?.cancel()
    ringTimeout = null
    if (!active) return
    val room = roomId
    log.add("leave room=$room участников=${peers.size}")
    leaving = true
    runCatching { if (busy) sounds.busyTone() else sounds.hangupTone() }
    stopJoinRetry()
    stopGhostRejoin()
    phaseTimer?.cancel()
    phaseTimer = null
    phasePoll?.cancel()
    phasePoll = null
    stopLevelPolling()
    stopNetWatch()
    // Неотправленные сигналы этой комнаты больше не нужны.
    if (room != null) signaling.dropBuffered("call:signal", room)
    // A buffered join is dropped if it was never acked, and always for join-selected.
    if ((serverAckAt == null || completedJoinEvent == "call:join-selected") && room != null) signaling.dropBuffered(completedJoinEvent, room)
    // call:leave уходит, если вход подтверждён сервером, либо сокет на связи, либо подтверждение уже бывало.
    if (serverAckAt != null || signaling.connected || everAcked) signaling.emit("call:leave", CallSignals.room(room))
    sub?.cancel()
    sub = null
    watchdogs.values.forEach { it.cancel() }
    watchdogs.clear()
    recoverAttempts.clear()
    // Connections are closed directly, not via dropPeer, so no auto-leave or per-peer publish
    // happens.
    peers.values.forEach {
      it.recoveryTimer?.cancel()
      it.restarting = false
      it.monitor?.also { m -> m.stop() }
      it.pc.close()
      it.videoTrack = null
    }
    peers.clear()
    earlyCandidates.clear()
    earlyMedia.clear()
    earlyRecovering.clear()
    earlyHold.clear()
    peerNames.clear()
    inviteTimers.values.forEach { it.cancel() }
    inviteTimers.clear()
    invited.clear()
    inviteRevisions.clear()
    conferenceCallId = null
    canModerate = false
    conference = false
    moderationError = null
    screenShareStopRequested = true
    screenShareError = null
    // Media is disposed and the screen projection released in a NonCancellable job.
    val media = localMedia
    media?.dispose()
    releaseProjection(media)
    localMedia = null
    active = false
    pickPeers = false
    inviteError = null
    videoCapped = false
    peerEverJoined = false
    recoveringPeer = false
    emptySince = null
    allDeadSince = null
    serverAckAt = null
    joinSentAt = null
    socketDisconnectPending133 = false
    ackAfterDisconnect133 = false
    everAcked = false
    joinOnLiveSocket = false
    ownGhostPossible = false
    leaving = false
    autoHeld = false
    talkStartedAt = null
    phase = CallPhase.Ringing
    phaseAt = null
    roomId = null
    speakerOn = false
    bluetoothOn = false
    btAvailable = false
    audioDevices = emptyList()
    pickedDeviceId = null
    receiverPinned = false
    audioPollTick = 0
    routeCommandAt = null
    muted = false
    cameraOff = false
    localSpeaking = false
    onHold = false
    mutedBeforeHold = null
    cameraOffBeforeHold = null
    netStateSent = false
    waitingCall = null
    picking = false
    // Режим связи снимаем с задержкой и только если за это время не начался новый звонок.
    val gen = joinGen
    commStopJob?.cancel()
    // The mode stops 400 ms later only if no join started in between; joinInternal also cancels
    // this job.
    commStopJob = scope.launch {
      delay(400)
      if (!active && joinGen == gen) stopCommModeNow()
      commStopJob = null
    }

    publish()
  }

  private fun stopCommModeNow() {
    runCatching { audio.stopCommMode() }
  }

  /**
   * Rethrows cancellation and logs any other failure under the given label.
   */
  private inline fun safely(what: String, block: () -> Unit) {
    try {
      block()
    } catch (cancellation: CancellationException) {
      throw cancellation
    } catch (throwable: Throwable) {
      log.add("$what: сбой — $throwable")
    }
  }

  /**
   * Connection callbacks for one user; the ones that change state go through onEngine.
   */
  private inner class PeerEvents(private val userId: String) : RtcPeerEvents {
    lateinit var pc: RtcPeer

    /** События от уже заменённого PC игнорируются. */
    private fun current(): PeerConn? = peers[userId]?.takeIf { it.pc === pc }

    override fun onIceCandidate(candidate: RtcCandidate) {
      // Candidates are sent even if the connection was replaced; the other side keeps them per
      // user.
      onEngine { sendSignal(userId, CallSignals.candidate(candidate)) }
    }

    override fun onRemoteTrack(video: VideoTrack?) {
      onEngine {
        val own = current() ?: return@onEngine
        if (video != null) {
          own.videoTrack = video
          own.hasVideo = true
        }
        publish()
      }
    }

    override fun onIceConnectionState(logName: String) {
      log.add("ICE[$userId] $logName")
      // The log name is matched to IceState by the RTCIceConnectionState prefix; a name that does
      // not match sets null.
      onEngine { current()?.iceState = IceState.entries.firstOrNull { logName == "RTCIceConnectionState$it" } }
    }

    override fun onIceGatheringState(logName: String) {
      log.add("сбор кандидатов[$userId] $logName")
    }

    override fun onSignalingState(state: RtcSignalingState) {
      // Read by glare detection in onRemoteOffer and by onRemoteAnswer.
      onEngine { current()?.signalingState = state }
    }

    override fun onConnectionState(state: RtcState) {
      // onPeerConnectionState gets this instance, so callbacks from a replaced connection are
      // ignored.
      onEngine { onPeerConnectionState(userId, pc, state) }
    }
  }

    /**
     * Tuning values for the engine; the invite and route-settle constants are the ones read above.
     */
    private companion object {
        const val COMM_STOP_DELAY_MS = 400L
        const val GROUP_VIDEO_BPS = 180000
        const val GROUP_VIDEO_FPS = 15
        const val GROUP_VIDEO_WIDTH = 320
        const val LEVEL_TICKS_PER_DECISION = 4
        const val LEVEL_TICK_MS = 250L
        const val SOLO_VIDEO_BPS = 1200000
        const val SOLO_VIDEO_FPS = 30
        const val SWITCH_PAUSE_MS = 300L
        const val INVITE_NO_ANSWER_GRACE_MS = 5_000L
        const val INVITE_MAX_AUTO_WAIT_MS = 45_000L
        const val VIDEO_FPS = 30
        const val ROUTE_SETTLE_MS = 2_000L
    }
}
