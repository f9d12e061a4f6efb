package ru.garsario.garsario.core.calls.engine

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Раз в TICK_MS опрашивает RTCStats и с гистерезисом выбирает ступень аудио-битрейта
 * из AUDIO_STEPS: быстро снижаем, медленно возвращаем. Попутно собирает LinkProbe
 * (потери, RTT, путь, приход голоса, strain) и аудио-диагностику.
 */
class WeakNetMonitor(
  private val pc: RtcPeer,
  val adapt: Boolean,
  private val hub: WeakNetHub,
  private val monotonicMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {
  var step = 2; private set
  private var bad = 0
  private var good = 0
  var poorLink = false; private set        // ступень ниже 2 — «связь слабая»
  var probe = LinkProbe(); private set     // последний снимок качества канала
  private var lastPacketsIn: Double? = null
  private var silentTicks = 0
  private var strainBad = 0
  private var strainGood = 0
  private var strained = false
  private val audioDiagnostics = InboundAudioDiagnostics()
  private var pendingAudioDiagnostic: String? = null

  fun takeAudioDiagnostic(): String? = pendingAudioDiagnostic.also { pendingAudioDiagnostic = null }

  private var job: Job? = null

  companion object {
    const val TICK_MS = 1_000L       // интервал опроса stats
    const val DOWN_AFTER = 4        // ~4с плохо → вниз
    const val UP_AFTER = 10         // ~10с хорошо → вверх
  }

  fun start(scope: CoroutineScope) {
    // A repeated start is ignored. After stop clears the job, the monitor can start again.
    if (job != null) return
    hub.add(this)
    job = scope.launch {
      while (isActive) {
        // The delay comes first, so the first sample is taken one TICK_MS after start.
        delay(TICK_MS)
        tick()
      }
    }
  }

  suspend fun tick() {
    // Internal errors must not escape the monitor loop. CancellationException still
    // propagates normally via rethrow below; ordinary native/driver failures are treated as one
    // unavailable sample and the loop continues.
    val report: List<RtcStat> = try {
      pc.stats()
    } catch (e: CancellationException) {
      throw e
    } catch (_: Throwable) {
      // A failed stats call still feeds diagnostics with null reports, but probe, step and hub are
      // not updated on that tick.
      recordAudioDiagnostic(reports = null, path = VoicePath.Unknown, rttMs = null, rtcp = false)
      return
    }
    try {
      val pairs = HashMap<String, Map<String, Any?>>()
      val candTypes = HashMap<String, String>()
      var selectedPairId: String? = null
      var frac: Double? = null            // remote-inbound-rtp fractionLost (0..1)
      var rtt: Double? = null             // remote-inbound-rtp roundTripTime (с)
      var packetsIn: Double? = null
      for (r in report) {
        val v = r.values
        val kind = v["kind"] ?: v["mediaType"] // или mediaType
        // Фильтр по виду медиа касается только RTP-отчётов
        val audio = !(kind is String && kind != "audio")
        when {
          r.type == "remote-inbound-rtp" && audio -> {
            // fractionLost can arrive as a 0..1 share or in 1/256 units. For example, 64 becomes
            // 0.25, while exactly 1.0 stays full loss.
            when (val f = v["fractionLost"]) {
              is Number -> frac = f.toDouble().let { d -> if (d > 1.0) d / 256.0 else d } // 1/256 → доля
              else -> Unit
            }
            when (val rr = v["roundTripTime"]) { is Number -> rtt = rr.toDouble(); else -> Unit }
          }
          r.type == "inbound-rtp" && audio -> when (val p = v["packetsReceived"]) {
            is Number -> packetsIn = p.toDouble(); else -> Unit
          }
          r.type == "transport" -> {
            (v["selectedCandidatePairId"] as? String)?.let { if (it.isNotEmpty()) selectedPairId = it }
          }
          r.type == "candidate-pair" -> pairs[r.id] = v
          r.type == "local-candidate" || r.type == "remote-candidate" -> {
            (v["candidateType"] as? String)?.let { candTypes[r.id] = it }
          }
        }
      }
      // RTT в мс: из remote-inbound-rtp или из выбранной candidate-pair.
      val rttMillis = rttMs(rtt, pairs, selectedPairId)
      val path = pathOf(pairs, candTypes, selectedPairId)
      probe = LinkProbe(frac, rttMillis, path, arriving(packetsIn), strain(frac, rttMillis))
      // decide получает RTT из remote-inbound-rtp в секундах.
      decide(frac, rtt)
      recordAudioDiagnostic(report, path, rttMillis, rtt != null)
    } catch (e: CancellationException) {
      throw e
    } catch (_: Throwable) {
      // Сбойный tick пропускаем целиком и продолжаем со следующего.
    }
  }

  private fun recordAudioDiagnostic(
    reports: List<RtcStat>?,
    path: VoicePath,
    rttMs: Double?,
    rtcp: Boolean,
  ) {
    val next = audioDiagnostics.sample(reports, monotonicMs(), path, rttMs, rtcp)
    // A null sample keeps the earlier message until takeAudioDiagnostic consumes it.
    if (next != null) pendingAudioDiagnostic = next
  }

  private fun selectedPair(
    pairs: Map<String, Map<String, Any?>>,
    selectedPairId: String?,
  ): Map<String, Any?>? =
    selectedPairId?.let(pairs::get) ?: pairs.values.firstOrNull {
      (it["selected"] == true) || (it["nominated"] == true && (it["state"] == null || it["state"] == "succeeded"))
    }

  private fun rttMs(rtt: Double?, pairs: Map<String, Map<String, Any?>>, selectedPairId: String?): Double? {
    // RTT из remote-inbound-rtp в секундах → мс; иначе currentRoundTripTime выбранной пары
    if (rtt != null) return rtt * 1000.0
    val pair = selectedPair(pairs, selectedPairId)
    return pair?.get("currentRoundTripTime")?.let { (it as? Number)?.toDouble()?.times(1000.0) }
  }

  private fun pathOf(
    pairs: Map<String, Map<String, Any?>>,
    candTypes: Map<String, String>,
    selectedPairId: String?,
  ): VoicePath {
    val pair = selectedPair(pairs, selectedPairId) ?: return VoicePath.Unknown
    val local = (pair["localCandidateId"] as? String)?.let { candTypes[it] }
    val remote = (pair["remoteCandidateId"] as? String)?.let { candTypes[it] }
    return when {
      // Relay on either side makes the path Relay. Direct needs both candidate types known.
      local == "relay" || remote == "relay" -> VoicePath.Relay
      local != null && remote != null -> VoicePath.Direct
      else -> VoicePath.Unknown
    }
  }

  private fun arriving(packetsIn: Double?): Boolean? {
    // With no packet count, or on the first sample that only sets the baseline, the previous
    // verdict is kept.
    if (packetsIn == null) return probe.voiceArriving
    val prev = lastPacketsIn
    lastPacketsIn = packetsIn
    if (prev == null) return probe.voiceArriving
    if (packetsIn != prev) {
      silentTicks = 0
      return true
    }
    // Two unchanged counts in a row mean silence. The counter is capped at 2.
    if (silentTicks < 2) silentTicks += 1
    return if (silentTicks >= 2) false else probe.voiceArriving
  }

  /** Гистерезис флага strained: 4 плохих тика → true, 6 хороших → false. */
  private fun strain(loss: Double?, rttMs: Double?): Boolean {
    val worse = (loss != null && loss > 0.05) || (rttMs != null && rttMs > 400.0)
    // Loss between 3% and 5%, or RTT between 300 and 400 ms, leaves both strain counters as they
    // are. There is no decay here, unlike decide.
    val better = (loss == null || loss < 0.03) && (rttMs == null || rttMs < 300.0)
    if (worse) {
      strainGood = 0
      if (strainBad < 4) strainBad += 1
    } else if (better) {
      strainBad = 0
      if (strainGood < 6) strainGood += 1
    }
    if (strainBad >= 4) strained = true
    else if (strainGood >= 6) strained = false
    return strained
  }

  private fun decide(frac: Double?, rtt: Double?) {
    // «Слабо» → вниз; «хорошо» → вверх; середина — гасим счётчики (гистерезис, без дребезга)
    val isBad = (frac != null && frac > 0.05) || (rtt != null && rtt > 0.5)   // >5% loss или RTT>500мс
    val isGood = (frac == null || frac < 0.02) && (rtt == null || rtt < 0.3)
    if (isBad) { good = 0; if (bad < DOWN_AFTER) bad++ }
    else if (isGood) { bad = 0; if (good < UP_AFTER) good++ }
    else { if (bad > 0) bad--; if (good > 0) good-- }

    var nextStep = step
    // The step moves at most one per tick. The counters are reset after a change, so the next move
    // needs a fresh run. From step 2, four bad ticks give step 1 and four more give step 0.
    if (bad >= DOWN_AFTER && nextStep > 0) nextStep--
    else if (good >= UP_AFTER && nextStep < AUDIO_STEPS.size - 1) nextStep++

    poorLink = nextStep < 2   // две нижние ступени = «слабая связь»
    if (nextStep != step) {
      step = nextStep; bad = 0; good = 0
      // Without adapt, the step is still tracked but no bitrate cap is applied.
      if (adapt) pc.capAudioBitrate(AUDIO_STEPS[step].bps)
    }
    hub.sync()   // на каждом тике
  }

  /** Сбрасывает базу подсчёта тишины; voiceArriving становится неизвестным. */
  fun forgetSilence() {
    lastPacketsIn = null
    silentTicks = 0
    probe = probe.copy(voiceArriving = null)
  }

  fun stop() {
    job?.cancel(); job = null
    audioDiagnostics.reset()
    pendingAudioDiagnostic = null
    hub.remove(this)
    // This restores the constructor state, so a restart begins from step 2 with empty counters.
    step = 2; bad = 0; good = 0; poorLink = false; probe = LinkProbe()
    lastPacketsIn = null; silentTicks = 0
    strainBad = 0; strainGood = 0; strained = false
    hub.sync()
  }
}
