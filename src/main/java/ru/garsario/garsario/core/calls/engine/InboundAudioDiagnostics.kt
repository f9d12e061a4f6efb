/*
 * Turns periodic WebRTC stats polls into one summary log line per window of at least five seconds
 * for inbound audio streams. Each sample call extracts finite numeric counters per inbound-rtp
 * audio report, keyed by report id. The first call only opens a window. Later calls track stalls
 * and counter resets against the previous poll, and once the window has elapsed they emit
 * per-stream deltas against the window's baseline and reopen the window at the current values.
 * State is mutable and unsynchronized, and reset returns it to the not-yet-started state.
 */
package ru.garsario.garsario.core.calls.engine

import kotlin.math.roundToLong

/**
 * Diagnostic-only sampler for our client's received audio. It records counter deltas per window.
 */
class InboundAudioDiagnostics {
    private var windowStartMs: Long? = null
    private var baseline: Map<String, Map<String, Double>> = emptyMap()
    private var previous: Map<String, Map<String, Double>> = emptyMap()
    private val zeroReceivePolls = HashMap<String, Int>()
    private var failedPolls = 0

    fun sample(
        reports: List<RtcStat>?,
        nowMs: Long,
        path: VoicePath,
        rttMs: Double?,
        rtcp: Boolean,
    ): String? {
        // Non-finite values are dropped, and so are negatives except packetsLost, which may
        // legitimately decrease; a null reports list gives an empty map.
        val inbound = reports.orEmpty()
            .filter { it.type == "inbound-rtp" && (it.values["kind"] ?: it.values["mediaType"]) == "audio" }
            .associate { report ->
                report.id to METRICS.mapNotNull { name ->
                    val value = report.values[name] as? Number
                        ?: return@mapNotNull null
                    val finite = value.toDouble()
                    if (!finite.isFinite() || name != "packetsLost" && finite < 0) null
                    else name to finite
                }.toMap()
            }
        val startedAt = windowStartMs
        if (startedAt == null) {
            startWindow(nowMs, inbound)
            // This is counted after startWindow, which zeroes failedPolls, so a failed opening
            // poll still counts.
            if (reports == null) failedPolls++
            return null
        }
        // A stream keeps its baseline only while it is present in both the previous and the current
        // report and none of its monotonic counters went backwards.
        baseline = baseline.filter { (id, base) ->
            val current = inbound[id] ?: return@filter false
            val previousSample = previous[id] ?: return@filter false
            MONOTONIC_COUNTERS.none { name ->
                val old = previousSample[name]
                val new = current[name]
                // A counter missing on either side does not cost the stream its baseline; a stream
                // that loses its baseline later prints - for every delta.
                old != null && new != null && new < old
            }
        }
        baseline.keys.forEach { id ->
            val previousReceived = previous[id]?.get("packetsReceived") ?: return@forEach
            // Counts polls where packetsReceived did not change since the previous poll; previous
            // is only overwritten in the next step, so the comparison still sees the earlier poll.
            if (inbound[id]?.get("packetsReceived") == previousReceived)
                zeroReceivePolls[id] = (zeroReceivePolls[id] ?: 0) + 1
        }
        previous = inbound
        if (reports == null) failedPolls++
        val windowMs = nowMs - startedAt
        // Until five seconds pass, the window keeps accumulating, with the state for the next
        // comparison already updated.
        if (windowMs < WINDOW_MS) return null

        val line = buildString {
            append("rtc_audio_rx intervalMs=$windowMs failedPolls=$failedPolls")
            if (reports == null) {
                append(" stats=unavailable")
            } else {
                append(" streams=${inbound.size} path=${path.name}")
                // rttSource is - whenever rttMs cannot be printed, otherwise rtcp or ice depending
                // on the flag.
                append(" rttMs=${rttMs.metric()} rttSource=${if (rttMs.metric() == "-") "-" else if (rtcp) "rtcp" else "ice"}")
                inbound.forEach { (id, current) ->
                    val old = baseline[id]
                    val emitted = current.delta(old, "jitterBufferEmittedCount")
                    val received = current.delta(old, "packetsReceived")
                    append(" [")
                    // jitter is reported in seconds, hence the scaling to ms.
                    append("jitterMs=${current["jitter"]?.times(1000).metric()} ")
                    // Example: jitterBufferDelay grew by 12 s while 600 samples were emitted, so
                    // bufferMs = 12 / 600 * 1000 = 20.
                    append("bufferMs=${current.meanBufferMs(old, emitted, "jitterBufferDelay").metric()} ")
                    append("targetMs=${current.meanBufferMs(old, emitted, "jitterBufferTargetDelay").metric()} ")
                    append("received=${received.metric()} ")
                    append("zeroRxPolls=${if (received == null) "-" else zeroReceivePolls[id] ?: 0} ")
                    append("lost=${current.delta(old, "packetsLost").metric(allowNegative = true)} ")
                    append("discarded=${current.delta(old, "packetsDiscarded").metric()} ")
                    append("concealed=${current.delta(old, "concealedSamples").metric()} ")
                    append("silentConcealed=${current.delta(old, "silentConcealedSamples").metric()} ")
                    append("concealEvents=${current.delta(old, "concealmentEvents").metric()} ")
                    append("samples=${current.delta(old, "totalSamplesReceived").metric()}]")
                }
            }
        }
        // The next window's baseline is this poll, so consecutive lines cover adjacent,
        // non-overlapping intervals.
        startWindow(nowMs, inbound)
        return line
    }

    fun reset() {
        windowStartMs = null
        baseline = emptyMap()
        previous = emptyMap()
        zeroReceivePolls.clear()
        failedPolls = 0
    }

    private fun startWindow(nowMs: Long, inbound: Map<String, Map<String, Double>>) {
        windowStartMs = nowMs
        baseline = inbound
        previous = inbound
        zeroReceivePolls.clear()
        failedPolls = 0
    }

    /**
     * Returns null when either side lacks the counter, and a negative difference is null except
     * for packetsLost; e.g. packetsReceived going from 100 to 350 gives 250.
     */
    private fun Map<String, Double>.delta(old: Map<String, Double>?, name: String): Double? {
        val base = old?.get(name) ?: return null
        val value = this[name] ?: return null
        val difference = value - base
        return difference.takeIf { name == "packetsLost" || it >= 0 }
    }

    private fun Map<String, Double>.meanBufferMs(
        old: Map<String, Double>?,
        emitted: Double?,
        name: String,
    ): Double? {
        // Without emitted samples in the window no mean can be formed, which also avoids dividing
        // by zero.
        if (emitted == null || emitted <= 0) return null
        return delta(old, name)?.div(emitted)?.times(1000)
    }

    /**
     * Null, non-finite or disallowed negative values render as -, and others are rounded to the
     * nearest whole number.
     */
    private fun Double?.metric(allowNegative: Boolean = false): String =
        if (this == null || !isFinite() || !allowNegative && this < 0) "-" else roundToLong().toString()

    private companion object {
        const val WINDOW_MS = 5_000L
        val MONOTONIC_COUNTERS = listOf(
            "packetsReceived", "packetsDiscarded", "jitterBufferDelay", "jitterBufferTargetDelay",
            "jitterBufferEmittedCount", "concealedSamples", "silentConcealedSamples",
            "concealmentEvents", "totalSamplesReceived",
        )
        val METRICS = MONOTONIC_COUNTERS + listOf("packetsLost", "jitter")
    }
}
