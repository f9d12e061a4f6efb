package ru.garsario.garsario.core.calls.engine

import java.util.HashMap
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.calls.log.CallLog

@Singleton
class GroupCallEngine @Inject constructor(
  private val signaling: CallSignaling,
  private val log: CallLog,
) : CallEngine {

  /**
   * SupervisorJob keeps one failed child from cancelling the other jobs in the scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /** Пиры комнаты. */
  private val peers = LinkedHashMap<String, PeerConn>()
  private val recoverAttempts = HashMap<String, Int>()

  private var localMedia: RtcLocalMedia? = null
  private var muted = false
  private var cameraOff = false
  private var screenShareBusy = false
  private var screenOpen = false

  @Volatile private var active = false
  private var roomId: String? = null
  private var myId: String? = null
  /** Камера нужна с входа. */
  private var isVideo = false
  private var conference = false
  private var conferenceCallId: String? = null
  private var moderationError: String? = null

  /** Сессия приостановлена — местные переключатели недоступны. */
  private var sessionSuspended = false
  /** На удержании — местные переключатели недоступны. */
  private var onHold = false
  /** Можно модерировать участников конференции. */
  private var canModerate = false

  private var levelJob: Job? = null
  private var localSpeaking = false
  private val localLevel = LevelProbe()
  private val localMeter = VoiceMeter()

  private fun onNetworkSwitched() {
    val roomId = this.roomId
    if (!active || roomId == null || peers.isEmpty()) return
    log.add("сеть сменилась — перезапускаем ICE и входим в комнату заново")
    // Counters are cleared so recovery starts fresh on the new network.
    recoverAttempts.clear()
    emitJoin(roomId, isVideo, false)
    for ((id, conn) in peers.entries.toList()) {
      // Peers already restarting are skipped so ICE is not restarted twice.
      if (conn.restarting) continue
      // Невежливая сторона сама перезапускает ICE, вежливая просит оффер.
      if (!CallRules.polite(myId, id)) {
        conn.restarting = true
        scope.launch { iceRestart(id, conn.pc) }
      } else {
        sendSignal(id, CallSignals.needOffer())
      }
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
        // tick cycles 1, 2, 3, 0, so decide is true every fourth 250 ms tick, once a second.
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

  private fun stopLevelPolling() {
    levelJob?.cancel()
    levelJob = null
    localLevel.reset()
    localMeter.reset()
    localSpeaking = false
  }

  private suspend fun pollLevels(decide: Boolean = true) {
    if (!active || peers.isEmpty()) return
    var localDone = false
    var changed = false
    // Keys are copied because the loop suspends and peers can change in between.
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
      // stats() suspends, so the peer may have been removed or replaced meanwhile; stale results
      // are dropped.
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
        when (stat.type) {
          "inbound-rtp", "track" -> {
            // The first audio stat carrying each field wins; later duplicates are ignored.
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
        // A muted or held remote peer never counts as speaking, whatever the levels say.
        if (conn.remoteMuted || conn.remoteHold) speaking = false
        // null means no decision yet, so the previous state is kept.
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
    if (!active || !conference || !canModerate || !signaling.connected || userId !in peers) return@onEngine
    // A previous moderation error is cleared before a new request is sent.
    moderationError = null
    signaling.emit("call:moderate", CallSignals.moderate(roomId, callId, userId, action))
    publish()
  }

  override fun toggleMute() = onEngine {
    if (onHold || sessionSuspended) return@onEngine
    val wasMuted = muted
    muted = !wasMuted
    // The argument is the old state, so a mic that was muted is re-enabled and vice versa.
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
    if (screenShareBusy || onHold || sessionSuspended) return
    val wasOff = cameraOff
    cameraOff = !wasOff
    // As with the mic, passing the old "off" state turns the video track back on when it was off.
    localMedia?.setVideoEnabled(wasOff)
    sendMediaState()
    publish()
  }

  override fun enableVideo() = onEngine {
    // UNDISPATCHED runs enableVideoNow in the caller's thread up to its first suspension.
    scope.launch(start = CoroutineStart.UNDISPATCHED) { enableVideoNow() }
  }

  override fun setGameCamera(roomId: String, enabled: Boolean) = onEngine {
    applyGameCamera(roomId, enabled)
  }
}
