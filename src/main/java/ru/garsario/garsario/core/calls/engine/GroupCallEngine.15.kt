package ru.garsario.garsario.core.calls.engine

import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import org.webrtc.VideoTrack
import ru.garsario.garsario.core.calls.log.CallLog
import java.util.concurrent.CancellationException

@Singleton
class GroupCallEngine(
  private val signaling: CallSignaling,
  private val audio: CallAudioControl,
  private val sounds: CallSoundControl,
  private val log: CallLog,
  private val clock: CallClock,
  @EngineExecutor private val dispatcher: CoroutineDispatcher,
  @GroupScope private val scope: CoroutineScope
) : CallEngine {
  /**
   * Insertion order is kept, so peers stay in join order.
   */
  private val peers = linkedMapOf<String, PeerConn>()
  private val earlyCandidates = hashMapOf<String, List<RtcCandidate>>()
  private val earlyMedia = hashMapOf<String, JsonObject>()
  private val earlyRecovering = hashMapOf<String, Boolean>()
  private val earlyHold = hashMapOf<String, Boolean>()
  private val peerNames = hashMapOf<String, String>()
  private val invited = linkedMapOf<String, InvitedPeer>()
  private val inviteTimers = hashMapOf<String, Job>()
  private val inviteRevisions = hashMapOf<String, Long>()
  private val watchdogs = hashMapOf<String, Job>()
  private val recoverAttempts = hashMapOf<String, Int>()
  private var localMedia: RtcLocalMedia? = null
  private var roomId: String? = null
  private var audioDevices: List<CallAudioDevice> = emptyList()
  private var pickedDeviceId: String? = null
  private var receiverPinned = false
  private var audioPollTick = 0
  private var routeCommandAt: Long? = null
  private var conferenceCallId: String? = null
  private var canModerate = false
  private var conference = false
  private var moderationError: String? = null
  private var inviteError: String? = null
  internal var screenShareError: String? = null
  internal var screenShareStopRequested = false
  /**
   * Volatile so reads from any thread see the latest value.
   */
  @Volatile internal var active = false
  private var leaving = false
  private var autoHeld = false
  private var joinGen = 0
  private var clientJoinAttemptId: String? = null
  private var selectedInviteUserIds: List<String>? = null
  private var endWithBusy = false
  internal var serverAckAt: Long? = null
  private var joinSentAt: Long? = null
  private var everAcked = false
  private var joinOnLiveSocket = false
  private var socketDisconnectPending133 = false
  private var ackAfterDisconnect133 = false
  private var ownGhostPossible = false
  private var sub: Job? = null
  private var commStopJob: Job? = null
  private var recoveringPeer = false
  private var peerEverJoined = false
  private var emptySince: Long? = null
  private var allDeadSince: Long? = null
  private var talkStartedAt: Long? = null
  private var phase = CallPhase.Ringing
  private var phaseAt: Long? = null
  private var phaseTimer: Job? = null
  private var phasePoll: Job? = null
  internal var ringTimeout: Job? = null
  private var muted = false
  private var mutedBeforeHold: Boolean? = null
  internal var cameraOff = false
  internal var cameraOffBeforeHold: Boolean? = null
  private var localSpeaking = false
  internal var onHold = false
  private var speakerOn = false
  private var bluetoothOn = false
  private var btAvailable = false
  private var lostBeepOn = false
  private var ringbackOn = false
  private var netStateSent = false
  private var screenOpen = false
  private var pickPeers = false
  private var picking = false
  private var videoCapped = false
  private var waitingCall: WaitingCall? = null

  private fun refreshAudioDevicesNow() {
    // A failed or empty device query keeps the previous list and route flags untouched.
    if (!active || routeSettling) return
    val list = runCatching { audio.devices() }.getOrDefault(emptyList())
    if (!active || list.isEmpty()) return
    val wasSpeaker = speakerOn
    val wasBluetooth = bluetoothOn
    val hadBt = btAvailable
    val sameDevices = CallRules.sameDevices(list, audioDevices)
    audioDevices = list
    // With no selected device in the new list, the speaker and Bluetooth flags keep their previous
    // values.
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

  /**
   * An empty id fails without any change. The four named routes always report success and go
   * through the route helpers instead of audio.select.
   */
  private fun selectAudioDeviceNow(id: String): Boolean {
    if (id.isEmpty()) {
      return false
    }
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
    // The command time is stamped even if the select below fails or throws.
    routeCommandAt = clock.now()
    val ok = runCatching { audio.select(id) }.getOrDefault(false)
    // On failure or exception, pickedDeviceId and the route flags stay as they were.
    if (ok) {
      pickedDeviceId = id
      receiverPinned = false
      val picked = deviceById(id)
      // An id that selects fine but is absent from the cached list leaves both flags false.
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
    // No-op for null, an empty list or an unknown id. Otherwise every entry with that id is marked
    // selected and all others are unmarked.
    if (id == null || audioDevices.isEmpty()) return
    if (audioDevices.none { it.id == id }) return
    audioDevices = audioDevices.map { it.copy(selected = it.id == id) }
  }

  override val state: StateFlow<CallEngineState>

  /**
   * With Bluetooth available the cycle is speaker → Bluetooth → speaker off → speaker. Without it,
   * speaker and speaker off alternate.
   */
  override fun cycleAudioRoute() {
    onEngine {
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

  internal fun leaveNow() {
    val busy = endWithBusy
    endWithBusy = false
    // Bumping joinGen before anything else lets the delayed comm-mode stop below see that a newer
    // call has started since this leave.
    joinGen++
    clientJoinAttemptId = null
    val completedJoinEvent = joinEventName()
    selectedInviteUserIds = null
    stopCallService()
    forceProximityOff()
    ringbackOn = false
    runCatching { sounds.ringbackStop() }
    lostBeepOn = false
    runCatching { sounds.lostBeepStop() }
    ringTimeout?.cancel()
    ringTimeout = null
    // Ringback, lost beep, ring timeout and proximity are always cleared, even when inactive. Full
    // teardown below runs only for an active call.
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
    // The buffered join event is dropped when the server never acknowledged the join. A
    // "call:join-selected" join is dropped even after an acknowledgement.
    if ((serverAckAt == null || completedJoinEvent == "call:join-selected") && room != null) signaling.dropBuffered(completedJoinEvent, room)
    // call:leave уходит, если вход подтверждён сервером, либо сокет на связи, либо подтверждение уже бывало.
    if (serverAckAt != null || signaling.connected || everAcked) signaling.emit("call:leave", CallSignals.room(room))
    sub?.cancel()
    sub = null
    watchdogs.values.forEach { it.cancel() }
    watchdogs.clear()
    recoverAttempts.clear()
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
    // The old media reference is kept so it can still be passed to releaseProjection after
    // dispose, before the field is nulled.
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

  private inline fun safely(what: String, block: () -> Unit) {
    try {
      block()
    } catch (cancellation: CancellationException) {
      throw cancellation
    } catch (throwable: Throwable) {
      log.add("$what: сбой — $throwable")
    }
  }

  private inner class PeerEvents(private val userId: String) : RtcPeerEvents {
    lateinit var pc: RtcPeer

    /** События от уже заменённого PC игнорируются. */
    private fun current(): PeerConn? = peers[userId]?.takeIf { it.pc === pc }

    override fun onIceCandidate(candidate: RtcCandidate) {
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
    }

    override fun onIceGatheringState(logName: String) {
      log.add("сбор кандидатов[$userId] $logName")
    }

    override fun onSignalingState(state: RtcSignalingState) {
      onEngine { current()?.signalingState = state }
    }

    override fun onConnectionState(state: RtcState) {
      onEngine { onPeerConnectionState(userId, pc, state) }
    }
  }

  private companion object
}
