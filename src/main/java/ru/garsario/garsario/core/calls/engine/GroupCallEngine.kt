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
     * Injected instances always start the background work, and onUncaught does nothing, so
     * uncaught coroutine errors are dropped.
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
        dispatcher: CoroutineDispatcher,
    ) : this(
        rtc, signaling, audio, sounds, callService, proximity, permissions, net, prefs,
        identity, rooms, iceApi, nav, log, clock, parent, dispatcher, background = true, onUncaught = {},
    )

    /**
     * The SupervisorJob is a child of the parent's Job, so cancelling the parent stops all engine
     * coroutines, while one failed child does not cancel its siblings. Uncaught throwables from
     * launched coroutines go to onUncaught instead of the default handler.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob(parent.coroutineContext[Job]) + dispatcher +
            CoroutineExceptionHandler { _, throwable -> onUncaught(throwable) },
    )

    /**
     * Volatile because isActive may be read from threads other than the engine dispatcher.
     */
    @Volatile
    internal var active = false

    override val isActive: Boolean
        get() = active

    /**
     * Only read-only views are exposed, so outside code cannot write engine state or summary;
     * updates go through the private mutable flows.
     */
    private val _state = MutableStateFlow(CallEngineState())
    override val state: StateFlow<CallEngineState> = _state.asStateFlow()
    private val _summary = MutableStateFlow(CallSummary())
    override val summary: StateFlow<CallSummary> = _summary.asStateFlow()

    /**
     * Video views get the backend's EGL context, not one owned by this engine.
     */
    override val eglContext: EglBase.Context
        get() = rtc.eglContext

    // === ICE ===
    @Volatile
    private var iceFromServer: List<IceServerSpec>? = null
    private var recoveringPeer = false
    private var conferenceCallId: String? = null
    private var conference = false
    private var everAcked = false

    // === идентичность ===
    private var myId: String? = null
    private var myName: String? = null
    private var clientJoinAttemptId: String? = null
    private var roomId: String? = null
    private var roomTitle: String? = null
    private var direct = false
    internal var initiator = false
    private var canModerate = false

    // === пиры ===
    internal val peers = LinkedHashMap<String, PeerConn>()
    private val earlyCandidates = HashMap<String, List<RtcCandidate>>()
    private val earlyMedia = HashMap<String, JsonObject>()
    private val earlyRecovering = HashMap<String, Boolean>()
    private val earlyHold = HashMap<String, Boolean>()
    private val peerNames = HashMap<String, String>()
    private var peerEverJoined = false
    private var ownGhostPossible = false
    private var ghostRejoinJob: Job? = null

    // === приглашения и модерация ===
    internal val invited = LinkedHashMap<String, InvitedPeer>()
    internal val inviteTimers = HashMap<String, Job>()
    private val inviteRevisions = HashMap<String, Long>()
    private val watchdogs = HashMap<String, Job>()
    private val recoverAttempts = HashMap<String, Int>()
    private var inviteError: String? = null
    private var moderationError: String? = null
    private var selectedInviteUserIds: List<String>? = null
    private var pickPeers = false

    // === состояние своего устройства / комнаты ===
    private var waitingCall: WaitingCall? = null
    private var muted = false
    internal var isVideo = true
    internal var cameraOff = false
    private var phase: CallPhase = CallPhase.Ringing
    private var phaseAt: Long? = null
    internal var phaseTimer: Job? = null
    private var phasePoll: Job? = null
    internal var ringTimeout: Job? = null
    private var emptySince: Long? = null
    private var allDeadSince: Long? = null
    private var endWithBusy = false
    private var leaving = false
    private var levelJob: Job? = null

    // === вход в комнату ===
    private var joinSentAt: Long? = null
    private var joinGen = 0
    private var joinTries = 0
    private var joinRetryJob: Job? = null
    private var joinOnLiveSocket = false
    private var sessionSuspended = false
    private var socketDisconnectPending133 = false
    private var ackAfterDisconnect133 = false

    // === холд (звонки телефона / потеря аудио-фокуса) ===
    internal var onHold = false
    private var autoHeld = false
    private var mutedBeforeHold: Boolean? = null
    internal var cameraOffBeforeHold: Boolean? = null

    // === медиа ===
    internal var localMedia: RtcLocalMedia? = null
    private var sub: Job? = null
    private var projectionCleanupJob: Job? = null
    private var audioDevices: List<CallAudioDevice> = emptyList()
    internal var lastError: String? = null
    private val localLevel = LevelProbe()
    private val localMeter = VoiceMeter()
    private var weak = false
    private val weakHub = WeakNetHub()
    private var pickedDeviceId: String? = null
    private var videoCapped = false

    // === демонстрация экрана ===
    internal var screenShareBusy = false
    internal var screenShareError: String? = null
    internal var screenShareGeneration = 0L
    internal var screenShareStopRequested = false
    internal var isVideoBeforeShare = false
    internal var cameraOffBeforeShare = false

    // === голос / слабая сеть / роуминг ===
    private var localSpeaking = false
    internal var talkStartedAt: Long? = null
    private var lostBeepOn = false
    private var netKind: NetKind? = null
    private var netNoneSince: Long? = null
    private var lastRealNetKind: NetKind? = null
    private var commStopJob: Job? = null
    private var netDebounce: Job? = null
    private var netSwitchPending = false
    private var netSwitchAt: Long? = null
    private var audioPollTick = 0
    private var svcName: String? = null
    private var svcVideo = false
    private var svcStarted = false
    private var svcStartedAt = 0L
    private var netStateSent = false
    private var proximityOn = false
    private var ringbackOn = false
    private var bluetoothOn = false
    private var btAvailable = false
    private var speakerOn = false
    private var routeCommandAt: Long? = null

    // === гейты Activity ===
    private var picking = false
    private var receiverPinned = false

    private var screenOpen = false

    // === сигнализация ===
    private var netJob: Job? = null
    internal var serverAckAt: Long? = null

    /** Выполняет блок на диспетчере движка: сразу, если переключение не нужно. */
    internal fun onEngine(block: () -> Unit) {
        // When no dispatch is needed, the block runs inline on the caller's thread, and any
        // exception it throws reaches the caller. When dispatched, the block runs in the engine
        // scope, and a throw lands in onUncaught.
        if (dispatcher.isDispatchNeeded(EmptyCoroutineContext)) {
            scope.launch { block() }
        } else block()
    }

    /**
     * Audio callbacks may arrive on any thread, so each one is moved onto the engine dispatcher
     * before it touches engine state.
     */
    private val audioListener = object : CallAudioControl.Listener {
        override fun onFocusLost() = onEngine { autoHold(true) }
        override fun onFocusGained() = onEngine { autoHold(false) }
        override fun onDevicesChanged() = onEngine { refreshAudioDevicesNow() }
    }

    init {
        // With background false, construction has no side effects: it skips stale-service cleanup,
        // the ICE prefetch and the sign-in watch.
        if (background) {
            // ошибка чистки не должна валить конструктор
            try {
                callService.cancelStale()
            } catch (e: Throwable) {
            }
            scope.launch { prefetchIce() }
            scope.launch {
                // Suspending once lets work already queued on the dispatcher, such as the prefetch
                // launched just above, start before collection begins.
                yield()
                identity.signedIn().collect { signedIn ->
                    // при выходе из аккаунта сбрасываем кэш ICE
                    if (!signedIn) iceFromServer = null
                }
            }
        }
    }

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
    }
}
