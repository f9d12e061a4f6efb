package ru.garsario.garsario.core.calls.engine

import android.content.Intent
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import org.webrtc.EglBase
import ru.garsario.garsario.app.nav.NavRequests
import ru.garsario.garsario.core.calls.CallSummary
import ru.garsario.garsario.core.calls.IncomingCallHandoff
import ru.garsario.garsario.core.calls.log.CallLog

/**
 * The only [CallEngine]: keeps one [Session] per call room, each run by its own [GroupCallEngine]
 * worker behind session-bound wrappers of the shared signaling, audio, sounds, service and
 * proximity. The selected session owns the devices; another one may wait on hold (call waiting).
 */
@Singleton
class CallSessionCoordinator @Inject constructor(
    private val rtc: RtcBackend,
    internal val signaling: CallSignaling,
    internal val audio: CallAudioControl,
    internal val sounds: CallSoundControl,
    internal val service: CallServiceControl,
    internal val proximity: ProximityControl,
    private val permissions: CallPermissionsGate,
    private val net: CallNetSource,
    private val prefs: CallPrefs,
    private val identity: CallIdentity,
    private val rooms: CallRoomInfo,
    private val iceApi: CallsIceApi,
    internal val nav: NavRequests,
    internal val log: CallLog,
    private val clock: CallClock,
    parent: CoroutineScope,
    @CallMainDispatcher private val dispatcher: CoroutineDispatcher,
) : CallEngine {

    internal val scope: CoroutineScope = CoroutineScope(
        SupervisorJob(parent.coroutineContext[Job]) + dispatcher +
            CoordinatorExceptionHandler(CoroutineExceptionHandler, this),
    )
    internal val mutex = Mutex()
    internal val sessions = mutableListOf<Session>()
    internal var selected: Session? = null
    /** The session on screen: the selected one while it is open. */
    internal val session: Session? get() = selected?.takeIf { !it.closed }
    /** A second incoming call offered while a call is on. */
    internal var pending: WaitingCall? = null
    /** A waiting caller being added to the current call, and that call's room. */
    internal var adding: WaitingCall? = null
    internal var addingRoom: String? = null
    internal var addTimer: Job? = null
    /** Room and call id of an incoming call being accepted. */
    internal var acceptingIncoming: Pair<String, String>? = null
    internal var minimized = false
    internal var focusAvailable = true
    internal var busy = false
    internal var endingAll = false
    internal var error: String? = null
    internal var ringbackOwner: Session? = null
    internal var lostBeepOwner: Session? = null
    internal val _incomingHandoff = MutableStateFlow<IncomingCallHandoff?>(null)
    private var commMode = false

    private val _state = MutableStateFlow(CallEngineState())
    override val state: StateFlow<CallEngineState> = _state.asStateFlow()
    private val _summary = MutableStateFlow(CallSummary())
    override val summary: StateFlow<CallSummary> = _summary.asStateFlow()
    override val incomingHandoff: StateFlow<IncomingCallHandoff?> = _incomingHandoff.asStateFlow()
    override val eglContext: EglBase.Context? get() = rtc.eglContext

    /** Audio focus and device changes of the shared comm mode go to the selected session. */
    private val focusListener = object : CallAudioControl.Listener {
        override fun onFocusLost() {
            focusAvailable = false
            session?.listener?.onFocusLost()
        }

        override fun onFocusGained() {
            focusAvailable = true
            sessions.filter { it.systemHeld }.forEach { it.systemHeld = false; it.worker.setHold(it.holdBeforeFocus) }
            session?.listener?.onFocusGained()
        }

        override fun onDevicesChanged() {
            sessions.forEach { it.listener?.onDevicesChanged() }
        }
    }

    init {
        scope.launch { signaling.events.collect(SocketEventCollector(this@CallSessionCoordinator)) }
        scope.launch { identity.signedIn().collect(LoggedInCollector(this@CallSessionCoordinator)) }
    }

    /** One call: its worker engine, observers and what it last asked of the shared devices. */
    inner class Session(val room: String) {
        val navigation = NavRequests()
        var closed = false
        var started = false
        var listener: CallAudioControl.Listener? = null
        var notification: Triple<String?, Boolean, Long>? = null
        var projection = false
        var near = false
        var systemHeld = false
        var holdBeforeFocus = false
        private var lastRoute: (() -> Unit)? = null
        val worker = GroupCallEngine(
            rtc, SessionSignalingWorker(this@CallSessionCoordinator, this), SessionAudioWorker(this@CallSessionCoordinator, this),
            SessionSoundWorker(this@CallSessionCoordinator, this), SessionServiceControl(this, this@CallSessionCoordinator),
            SessionProximityControl(this, this@CallSessionCoordinator), permissions, net, prefs, identity, rooms, iceApi,
            navigation, log, clock, scope, dispatcher, background = true, onUncaught = ::onUncaught,
        )
        val observer: Job = scope.launch { collectEngineState(this@Session, this@CallSessionCoordinator) }
        val navigationObserver: Job = scope.launch { watchNavigationRequests(this@Session, this@CallSessionCoordinator) }

        /** Records an audio route and applies it now when this session holds the devices. */
        fun route(block: () -> Unit) {
            setRoute(block)
            if (selected === this && !closed) block()
        }

        fun setRoute(block: () -> Unit) {
            lastRoute = block
        }

        fun applyRoute() = lastRoute?.invoke()

        fun releaseProjectionLease() {
            if (!projection) return
            projection = false
            service.stopScreenSharing()
        }
    }

    // === sessions and shared resources ===

    private fun open(room: String): Session = Session(room).also { sessions += it }

    private fun live(room: String): Session? = sessions.firstOrNull { it.room == room && !it.closed }

    /** Runs [block] on a new or existing session for [room]; other calls end first. */
    private fun takeRoom(room: String, block: (GroupCallEngine) -> Unit) {
        scope.launch {
            mutex.withLock {
                error = null
                minimized = false
                val existing = live(room)
                if (existing == null) {
                    endingAll = true
                    try {
                        sessions.toList().forEach { discardQuietly(it) }
                    } finally {
                        endingAll = false
                    }
                    cancelPendingWaiting()
                }
                val s = existing ?: open(room)
                selected = s
                activateResources()
                block(s.worker)
                publish()
            }
        }
    }

    private fun command(block: () -> Unit) {
        scope.launch { CommandRunner(block, this@CallSessionCoordinator) }
    }

    internal suspend fun discard(s: Session) = discardSession(this, s)

    private suspend fun discardQuietly(s: Session) {
        try {
            discard(s)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            log.add("сессия закрыта с ошибкой: ${t.message}")
        }
    }

    /** Takes the session off hold after a suspend; false when its camera did not come back. */
    internal suspend fun resume(s: Session): Boolean = s.worker.suspendSession(false)

    /** Gives the shared devices to the selected session. */
    internal fun activateResources() {
        val s = session ?: return settleResources()
        if (s.listener != null && !commMode) {
            commMode = true
            audio.startCommMode(focusListener)
        }
        s.applyRoute()
        proximity.set(s.near)
        s.notification?.let { (name, video, startedAt) -> service.start(name, video, startedAt) }
    }

    /** Releases the shared devices that no open session needs any more. */
    internal fun settleResources() {
        val open = sessions.filter { !it.closed }
        if (commMode && open.none { it.listener != null }) {
            commMode = false
            audio.stopCommMode()
        }
        if (open.none { it.notification != null }) service.stop()
        if (session == null) proximity.set(false)
    }

    internal fun finalizeTransition() {
        busy = false
        publish()
    }

    internal fun cancelPendingWaiting() {
        pending = null
    }

    internal fun completeAddition() {
        adding = null
        addingRoom = null
        addTimer?.cancel()
        addTimer = null
        publish()
    }

    /** A session's call has ended: drop it; a held call stays selected on hold. */
    internal suspend fun finish(s: Session) {
        val wasSelected = selected === s
        discard(s)
        if (wasSelected) {
            selected = sessions.lastOrNull { !it.closed }
            selected?.let {
                it.worker.suspendSession(false, restoreHold = true)
                activateResources()
            }
        }
        if (sessions.isEmpty()) {
            if (adding != null) completeAddition()
            // A call still waiting when the last one ends rings as a normal incoming call.
            pending?.let { w ->
                _incomingHandoff.value = IncomingCallHandoff(w.roomId, w.callId, w.callerName, w.video, w.receivedAt, w.callerId)
            }
            cancelPendingWaiting()
        }
        publish()
    }

    internal fun promote(s: Session) {
        scope.launch {
            mutex.withLock {
                if (s.closed) return@withLock
                val old = session
                if (old !== s) {
                    busy = true
                    publish()
                    try {
                        old?.worker?.suspendSession(true)
                        selected = s
                        activateResources()
                        resume(s)
                    } finally {
                        finalizeTransition()
                    }
                }
                focus("вернуть звонок")
            }
        }
    }

    internal fun focus(reason: String) {
        log.add("звонок на экран: $reason")
        minimized = false
        session?.worker?.openCallScreen()
    }

    internal fun focusOrNotify(sender: String?, title: String, body: String) {
        log.add("$title: ${sender ?: "звонок"} — $body")
    }

    internal fun onUncaught(t: Throwable) {
        error = t.message ?: error
        publish()
    }

    internal fun text(data: JsonObject, key: String): String? = data.text(key)

    internal fun publish() {
        val s = session
        val base = s?.worker?.state?.value ?: CallEngineState()
        val held = sessions.firstOrNull { it !== s && !it.closed && it.worker.isActive }
        val heldState = held?.worker?.state?.value
        val current = base.copy(
            waitingCall = pending ?: base.waitingCall,
            heldCall = heldState?.let { HeldCall(held.room, it.roomTitle, it.isVideo) },
            waitingActionBusy = busy,
            waitingActionError = error,
            addingWaitingCaller = adding != null,
        )
        _state.value = current
        _summary.value = s?.worker?.summary?.value ?: CallSummary()
    }

    // === CallApi / CallEngine ===

    override fun startCall(chatId: String, title: String, video: Boolean, direct: Boolean) =
        takeRoom(chatId) { it.startCall(chatId, title, video, direct) }

    override fun startCall(chatId: String, title: String, video: Boolean, direct: Boolean, inviteUserIds: List<String>) =
        takeRoom(chatId) { it.startCall(chatId, title, video, direct, inviteUserIds) }

    override fun startGameCall(roomId: String, title: String, direct: Boolean, playerIds: List<String>) =
        takeRoom(roomId) { it.startGameCall(roomId, title, direct, playerIds) }

    override fun join(roomId: String, video: Boolean, title: String, initiator: Boolean, direct: Boolean) =
        takeRoom(roomId) { it.join(roomId, video, title, initiator, direct) }

    override fun acceptIncoming(roomId: String, callerName: String, video: Boolean, direct: Boolean?) {
        if (_incomingHandoff.value?.roomId == roomId) _incomingHandoff.value = null
        takeRoom(roomId) { it.acceptIncoming(roomId, callerName, video, direct) }
    }

    override fun declineIncoming(roomId: String) = declineIncoming(roomId, roomId)

    override fun declineIncoming(roomId: String, callId: String) = refuse(roomId, callId, byHand = true)

    override fun missIncoming(roomId: String) = missIncoming(roomId, roomId)

    override fun missIncoming(roomId: String, callId: String) = refuse(roomId, callId, byHand = false)

    private fun refuse(roomId: String, callId: String, byHand: Boolean) {
        signaling.emit("call:decline", CallSignals.decline(roomId, byHand, callId.takeIf { it != roomId }))
        if (pending?.roomId == roomId) cancelPendingWaiting()
        if (_incomingHandoff.value?.roomId == roomId) _incomingHandoff.value = null
        publish()
    }

    override fun cancelWaitingIncoming(roomId: String, callId: String) {
        if (pending?.roomId == roomId && pending?.callId == callId) {
            cancelPendingWaiting()
            publish()
        }
    }

    override fun isAcceptingIncoming(roomId: String, callId: String): Boolean = acceptingIncoming == roomId to callId

    override fun hasUnansweredIncoming(roomId: String, callId: String): Boolean =
        pending?.let { it.roomId == roomId && it.callId == callId } == true ||
            _incomingHandoff.value?.let { it.roomId == roomId && it.callId == callId } == true

    override fun offerWaitingCall(roomId: String, callId: String?, callerName: String, video: Boolean) =
        offerWaitingCall(roomId, callId, callerName, video, null, clock.now()) {}

    override fun offerWaitingCall(roomId: String, callId: String?, callerName: String, video: Boolean, callerId: String?) =
        offerWaitingCall(roomId, callId, callerName, video, callerId, clock.now()) {}

    override fun offerWaitingCall(
        roomId: String, callId: String?, callerName: String, video: Boolean, callerId: String?, receivedAt: Long,
    ) = offerWaitingCall(roomId, callId, callerName, video, callerId, receivedAt) {}

    override fun offerWaitingCall(
        roomId: String,
        callId: String?,
        callerName: String,
        video: Boolean,
        callerId: String?,
        receivedAt: Long,
        onOffered: (Boolean) -> Unit,
    ) {
        val current = session
        // Offered only beside a live call in another room.
        val offered = current != null && current.room != roomId && current.worker.isActive
        if (offered) {
            pending = WaitingCall(roomId, callId ?: roomId, callerName, video, callerId, receivedAt)
            publish()
        }
        onOffered(offered)
    }

    override fun cancelWaitingCall(roomId: String) {
        if (pending?.roomId == roomId) {
            cancelPendingWaiting()
            publish()
        }
    }

    override fun acceptWaiting() {
        scope.launch {
            mutex.withLock {
                val waiting = pending ?: return@withLock
                val previous = session ?: return@withLock
                cancelPendingWaiting()
                error = null
                busy = true
                acceptingIncoming = waiting.roomId to waiting.callId
                publish()
                val committed = Ref.BooleanRef()
                val next = Ref.ObjectRef<Session?>()
                try {
                    AcceptWaitingPreviousState(previous)
                    previous.worker.suspendSession(true)
                    val candidate = open(waiting.roomId)
                    next.element = candidate
                    selected = candidate
                    activateResources()
                    candidate.worker.acceptIncoming(waiting.roomId, waiting.callerName, waiting.video, null)
                    committed.element = AcceptWaitingReady(candidate).serverAcked
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    error = t.message ?: "Не удалось ответить на второй звонок"
                } finally {
                    AcceptWaitingFinish(committed, next, this@CallSessionCoordinator, previous)
                }
            }
        }
    }

    override fun declineWaiting() {
        val waiting = pending ?: return
        signaling.emit("call:decline", CallSignals.decline(waiting.roomId, true, waiting.callId.takeIf { it != waiting.roomId }))
        cancelPendingWaiting()
        publish()
    }

    override fun swapHeldCall() {
        scope.launch {
            mutex.withLock {
                val old = session ?: return@withLock
                val held = sessions.firstOrNull { it !== old && !it.closed } ?: return@withLock
                busy = true
                error = null
                publish()
                try {
                    awaitScreenShareIdle(old)
                    old.worker.suspendSession(true)
                    selected = held
                    activateResources()
                    if (!resume(held)) error = "Разговор переключён, но камеру вернуть не удалось."
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    swapHeldCallRecovery(held, this@CallSessionCoordinator, old, t)
                } finally {
                    finalizeTransition()
                }
            }
        }
    }

    override fun addWaitingToCurrent() {
        scope.launch {
            mutex.withLock {
                val waiting = pending ?: return@withLock
                val current = session ?: return@withLock
                val callerId = waiting.callerId ?: run {
                    error = "Не удалось добавить звонящего"
                    publish()
                    return@withLock
                }
                cancelPendingWaiting()
                error = null
                adding = waiting
                addingRoom = current.room
                current.worker.invite(listOf(callerId))
                addTimer?.cancel()
                addTimer = scope.launch { AddWaitingTimeout(this@CallSessionCoordinator, waiting) }
                publish()
            }
        }
    }

    override fun invite(userIds: List<String>) = command { session?.worker?.invite(userIds) }
    override fun hangUp() = command { session?.worker?.hangUp() }
    override fun leave() = command { session?.worker?.leave() }
    override fun openCallScreen() = command { minimized = false; session?.worker?.openCallScreen() }
    override fun setGameCamera(roomId: String, enabled: Boolean) = command { live(roomId)?.worker?.setGameCamera(roomId, enabled) }
    override fun markInvited(people: List<InvitedPeer>) = command { session?.worker?.markInvited(people) }
    override fun pickPeersShown() = command { session?.worker?.pickPeersShown() }
    override fun setPickingPeers(open: Boolean) = command { session?.worker?.setPickingPeers(open) }
    override fun toggleMute() = command { session?.worker?.toggleMute() }
    override fun toggleCamera() = command { session?.worker?.toggleCamera() }
    override fun switchCamera() = command { session?.worker?.switchCamera() }
    override fun setHold(on: Boolean) = command { session?.worker?.setHold(on) }
    override fun setScreenOpen(open: Boolean) = command { if (open) minimized = false; session?.worker?.setScreenOpen(open) }
    override fun enableVideo() = command { session?.worker?.enableVideo() }
    override fun cycleAudioRoute() = command { session?.worker?.cycleAudioRoute() }
    override suspend fun selectAudioDevice(id: String): Boolean = session?.worker?.selectAudioDevice(id) == true
    override fun refreshAudioDevices() = command { session?.worker?.refreshAudioDevices() }
    override fun startScreenSharing(consent: Intent) = command { session?.worker?.startScreenSharing(consent) }
    override fun stopScreenSharing() = command { session?.worker?.stopScreenSharing() }
    override fun kickParticipant(userId: String) = command { session?.worker?.kickParticipant(userId) }
    override fun muteParticipant(userId: String) = command { session?.worker?.muteParticipant(userId) }

    override suspend fun hangUpForLogout() {
        mutex.withLock {
            endingAll = true
            try {
                sessions.toList().forEach { discardQuietly(it) }
            } finally {
                endingAll = false
                selected = null
                cancelPendingWaiting()
                if (adding != null) completeAddition()
                _incomingHandoff.value = null
                publish()
            }
        }
    }

    // === moved from the coordinator's helper files ===

    private suspend fun discardSession(
        coordinator: CallSessionCoordinator,
        session: CallSessionCoordinator.Session,
    ) {
        // Only the last failure is rethrown: a retireSession failure replaces a suspendSession one.
        var failure: Throwable? = null
        try {
            // Активный worker сначала приостанавливается с отказом от медиа.
            if (session.worker.isActive) session.worker.suspendSession(true)
        } catch (t: Throwable) {
            failure = t
        }
        // Sounds stop only if this session owns them, so another session's ringback continues.
        if (coordinator.ringbackOwner === session) {
            coordinator.ringbackOwner = null
            coordinator.sounds.ringbackStop()
        }
        if (coordinator.lostBeepOwner === session) {
            coordinator.lostBeepOwner = null
            coordinator.sounds.lostBeepStop()
        }
        // Set before cancelling observers, so emissions already being handled are ignored.
        session.closed = true
        session.observer.cancel()
        session.navigationObserver.cancel()
        try {
            session.worker.retireSession()
        } catch (t: Throwable) {
            failure = t
        }
        // Замок проекции отпускается и при провале suspendSession или retireSession.
        try {
            session.releaseProjectionLease()
        } finally {
            // Runs even if releasing the lease throws; that exception then replaces any stored
            // failure.
            coordinator.sessions.remove(session)
            coordinator.settleResources()
        }
        failure?.let { throw it }
    }

    private suspend fun collectEngineState(
        session: CallSessionCoordinator.Session,
        coordinator: CallSessionCoordinator,
    ) {
        session.worker.state.collect { state ->
            if (session.closed) return@collect
            // started latches once the worker is active or has a room; it is never reset here.
            if (state.active || state.roomId != null) session.started = true
            // Без аудиофокуса активная сессия ставится на системную паузу;
            // пользовательский hold при этом не запоминается.
            if (!coordinator.focusAvailable && state.active && !state.onHold) {
                session.holdBeforeFocus = false
                session.systemHeld = true
                session.worker.setHold(true)
            }
            // Ошибка неактивной сессии тоже становится ошибкой координатора.
            if (!coordinator.busy && !coordinator.endingAll && !state.active && state.lastError != null) {
                coordinator.error = state.lastError
            }
            // A started session that went inactive with no room, or with an error, is finished, except
            // during busy or end-all operations.
            if (session.started && !coordinator.busy && !coordinator.endingAll &&
                !state.active && (state.roomId == null || state.lastError != null)
            ) {
                // Finishing runs in its own coroutine under the mutex, so this collector is not
                // suspended.
                coordinator.scope.launch {
                    coordinator.mutex.withLock {
                        // Повторная проверка под локом: worker мог снова стать активным,
                        // тогда закрывать сессию нельзя.
                        if (!session.worker.isActive) coordinator.finish(session)
                    }
                }
            }
            // Publishes after every emission, even when nothing changed.
            coordinator.publish()
        }
    }

    private suspend fun watchNavigationRequests(
        session: CallSessionCoordinator.Session,
        coordinator: CallSessionCoordinator,
    ) {
        // Requests from a closed session are skipped one by one; collection itself continues until the
        // navigation observer is cancelled.
        session.navigation.requests.collect { request ->
            if (session.closed) return@collect
            val active = coordinator.session
            when (request) {
                CallSessionCommand.MINIMIZE -> {
                    // Only the currently shown session may minimize the coordinator.
                    if (active === session) coordinator.minimized = true
                }
                CallSessionCommand.FOCUS -> {
                    if (session.worker.state.value.ringing) {
                        // A ringing call takes focus only when nothing else is shown; otherwise it
                        // notifies instead.
                        if (active === null || active === session) coordinator.focus("открыть звонок")
                        else coordinator.focusOrNotify(
                            sender = session.worker.state.value.peerName,
                            title = "Второй звонок ждёт ответа",
                            body = "Ответить можно из системного уведомления",
                        )
                    } else {
                        // A non-ringing session is promoted whichever session is active.
                        coordinator.promote(session)
                    }
                }
                else -> SessionRouteCollector<Any>(session, coordinator).emit(request)
            }
        }
    }

    /**
     * Suspends until the previous session's worker reports that screen sharing is not busy.
     */
    private suspend fun AcceptWaitingPreviousState(
        previous: CallSessionCoordinator.Session,
    ) = previous.worker.state.first { !it.screenShareBusy }

    private suspend fun AcceptWaitingReady(
        candidate: CallSessionCoordinator.Session,
    ) = candidate.worker.state.first {
        // Waits for a server ack, or for the worker to become inactive with an error.
        it.serverAcked || (!it.active && it.lastError != null)
    }

    private suspend fun AcceptWaitingFinish(
        committed: Ref.BooleanRef,
        next: Ref.ObjectRef<CallSessionCoordinator.Session?>,
        coordinator: CallSessionCoordinator,
        previous: CallSessionCoordinator.Session,
    ) {
        // Without a commit, the candidate is discarded and the previous session is selected again.
        if (!committed.element) {
            next.element?.let { coordinator.discard(it) }
            coordinator.selected = previous
            if (previous.worker.isActive) {
                val resumed = coordinator.resume(previous)
                // A failed resume keeps the call but sets an error.
                if (!resumed) coordinator.error =
                    "Первый разговор восстановлен, но камеру вернуть не удалось."
            }
            coordinator.activateResources()
        }
        // Cleared whether or not the accept was committed.
        coordinator.acceptingIncoming = null
        coordinator.finalizeTransition()
    }

    // Ждёт, пока старая сессия освободит демонстрацию экрана.
    private suspend fun awaitScreenShareIdle(old: CallSessionCoordinator.Session): CallEngineState =
        old.worker.state.first { !it.screenShareBusy }

    private suspend fun AddWaitingTimeout(
        coordinator: CallSessionCoordinator,
        waiting: WaitingCall,
    ) {
        delay(45_000)
        // Skips cleanup if another waiting call replaced this one during the 45-second delay.
        if (coordinator.adding == waiting) {
            coordinator.adding = null
            coordinator.addingRoom = null
            coordinator.error = "Звонящий пока не вошёл в разговор"
            coordinator.publish()
        }
    }

    /**
     * Rolls back a failed swap: suspends the held session again, resumes the previous one,
     * selects it, reactivates its resources and reports the failure.
     */
    internal suspend fun CallSessionCoordinator.swapHeldCallRecovery(
        held: CallSessionCoordinator.Session,
        coordinator: CallSessionCoordinator,
        old: CallSessionCoordinator.Session,
        failure: Throwable,
    ) {
        held.worker.suspendSession(suspended = true)
        coordinator.resume(old)
        coordinator.selected = old
        coordinator.activateResources()
        // Falls back to a fixed message when the failure has none, so the reported error is never
        // null.
        coordinator.error = failure.message ?: "Не удалось переключить разговор"
    }

    /**
     * Publishes after every block; if the block throws, nothing is published.
     */
    private suspend fun CommandRunner(block: () -> Unit, coordinator: CallSessionCoordinator) {
        block()
        coordinator.publish()
    }
}

/** A call still ringing for us: incoming and not yet talking. */
private val CallEngineState.ringing: Boolean get() = active && talkStartedAt == null && !initiator

private val CallEngineState.peerName: String? get() = roomTitle
