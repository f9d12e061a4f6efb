package ru.garsario.garsario.core.calls.engine

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.calls.log.CallLog
import ru.garsario.garsario.core.net.NetKind

// This file holds one part of GroupCallEngine: peer-state checks, hold and waiting-call handling,
// and tracking of network changes. The members below belong to other parts and are used here:
//   fun onEngine(block: () -> Unit)
//   fun publish()
//   private val hasLocalVideo: Boolean
//   private fun syncLostBeep()
//   private fun sendSignal(to: String, data: JsonObject)
//   private fun recipients(to: String?): List<String>
//   private fun onNetworkSwitched()
//   fun stopScreenSharing()
//   fun leaveNow()
@Singleton
class GroupCallEngine @Inject constructor(
    private val signaling: CallSignaling,
    private val net: CallNetSource,
    internal val log: CallLog,
    internal val clock: CallClock,
) : CallEngine {

    /**
     * With SupervisorJob, one failing coroutine does not cancel the others.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // --- runtime rozmowy ---

    private var roomId: String? = null
    private var phase: CallPhase = CallPhase.Idle
  internal val peers = LinkedHashMap<String, PeerConn>()
  private var muted = false
    internal var cameraOff = false
  private val localLevel    = LevelProbe(onSpeaking = { speaking ->
    if (speaking != localSpeaking) {
      localSpeaking = speaking
      announceSpeaking(speaking)
      syncLostBeep()
      publish()
    }
  })
  private var localSpeaking = false
  private var sessionSuspended: Boolean = false
  internal var onHold: Boolean = false
  private var mutedBeforeHold: Boolean? = null
  internal var cameraOffBeforeHold: Boolean? = null
  private var autoHeld: Boolean = false
  private var netJob: Job? = null
    private var netKind: NetKind? = null
    private var netNoneSince: Long? = null
    private var netDebounce: Job? = null
    private var netSwitchAt: Long? = null
    private var netSwitchPending = false
    private var lastRealNetKind: NetKind? = null

  @Volatile internal var active: Boolean = false
  internal var localMedia: RtcLocalMedia? = null
  internal var screenShareBusy = false
  private val localMeter = VoiceMeter(VoiceMeter.MONO_MIN_GAP_MS)
  private var waitingCall: WaitingCall? = null

    // --- sygnalizacja i stan mediów ---

    private fun sendMediaState(to: String? = null) {
        if (!active || roomId == null) return
        // Camera is reported off also when there is no local video.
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

  private var netStateSent: Boolean = false
    private fun sendHoldState(to: String? = null) {
        if (!active || roomId == null) return
        val data = CallSignals.hold(onHold)
        for (peer in recipients(to)) {
            sendSignal(peer, data)
        }
    }

  // сообщаем собеседникам, только когда признак потери сети меняется
    private fun syncNetState() {
        // Recovering and NetLost both count as lost, so switching between them sends nothing.
        val nowLost = phase == CallPhase.Recovering || phase == CallPhase.NetLost
        if (nowLost == netStateSent) return
    netStateSent = nowLost
    sendNetState()
    }

    /**
     * Авто-удержание, когда звук забирает система, и снятие его, когда звук возвращается.
     */
    private fun autoHold(on: Boolean) {
        if (!active) return
        if (on) { if (!onHold) { autoHeld = true; log.add("звук забрала система (скорее всего звонок по телефону) — удержание"); setHoldNow(true) } }
        else { if (autoHeld) { if (sessionSuspended) { autoHeld = false; return }; autoHeld = false; log.add("звук вернулся — снимаем удержание"); setHoldNow(false) } }
    }

    override fun setHold(on: Boolean) = onEngine { setHoldNow(on) }

    private fun setHoldNow(on: Boolean) {
        if (!active || on == onHold) return
        if (on && (localMedia?.screenSharing == true || screenShareBusy)) stopScreenSharing()
        onHold = on

        if (on) {
      // The earlier mute and camera state is saved here and restored on release. If nothing was
      // saved, both are restored as on.
      mutedBeforeHold = muted; cameraOffBeforeHold = cameraOff
      // на удержании микрофон и камера выключены, прежнее состояние запоминаем
      muted = true
      cameraOff = true
      localSpeaking = false
      localLevel.reset()
      localMeter.reset()
    } else {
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
        localMedia?.audioEnabled = !sessionSuspended && !onHold && !muted
        // Video is not checked against onHold because holding already sets cameraOff.
        localMedia?.videoEnabled = !sessionSuspended && !cameraOff
        applyRemoteAudio()
    }

  /** Включает или выключает звук собеседников. */
    private fun applyRemoteAudio() {
        for (p in peers.values) {
            p.pc.setRemoteAudioEnabled(!sessionSuspended && !onHold && !p.remoteHold)
        }
    }

    // --- ожидающий вызов ---

    private fun setWaitingCall(call: WaitingCall?) {
        // Same room and call id means no change; null to null is also a no-op.
        if (waitingCall?.roomId == call?.roomId && waitingCall?.callId == call?.callId) return
        waitingCall = call
        log.add(
            if (call == null) "ожидающий вызов снят"
            else "ожидающий вызов от " + call.callerName + " (" + call.roomId + ")"
        )
        publish()
    }

    override fun acceptWaiting() = onEngine {
        val call = waitingCall ?: return@onEngine
        // The local copy of the call is joined in a new coroutine after the current call is left.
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
        // Marks when the "no network" period started; any real network clears it.
        netNoneSince = if (kind == NetKind.None) clock.now() else null
        log.add("сеть: " + (was?.logName ?: "неизвестно") + " → " + kind.logName)
        scheduleNetworkSwitch(was, kind)
        publish()
    }

    // переключение сети обрабатываем с задержкой, чтобы быстрые смены схлопнулись в одну
    private fun scheduleNetworkSwitch(was: NetKind?, kind: NetKind) {
        // The first reading after watching starts has no previous kind and is not a switch.
        if (was == null) return
        if (netDebounce != null) {
            netDebounce?.cancel()
            netDebounce = null
            // A pending switch cut short by a drop is remembered, so returning to the same real
            // network still counts as a switch.
            if (kind == NetKind.None) netSwitchPending = true
        }
        // A real network only triggers a switch if it differs from the last real one or a switch
        // was interrupted by a drop. With no switch pending, Wi-Fi → None → Wi-Fi triggers
        // nothing, while Wi-Fi → Cellular → None → Cellular within 800 ms still triggers one.
        if (kind != NetKind.None && (kind != lastRealNetKind || netSwitchPending)) {
            netSwitchPending = false
            lastRealNetKind = kind
            netSwitchAt = clock.now()
            netDebounce = scope.launch {
                delay(800L)
                // Cleared before the handler runs, so a change arriving during it is not seen as
                // interrupting a pending switch.
                netDebounce = null
                onNetworkSwitched()
            }
        }
    }
}
