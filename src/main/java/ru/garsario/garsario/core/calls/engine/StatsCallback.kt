/*
 * Turns a delivered RTCStatsReport into a list of RtcStat values and resumes the waiting getStats
 * coroutine with it.
 */
package ru.garsario.garsario.core.calls.engine

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

/** Резолвит корутину getStats в список нейтральной [RtcStat]-модели. */
internal class StatsCallback(
    private val cont: CancellableContinuation<List<RtcStat>>
) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        // Builds one RtcStat per report entry, carrying its type, id and members.
        val out = report.statsMap.values.map { s ->
            RtcStat(s.type, s.id, s.members)
        }
        if (cont.isActive) cont.resume(out)
    }
}
