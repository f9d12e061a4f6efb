/*
 * Turns measured processing time and power state into the pause between processed frames. Elapsed
 * time is clamped to 0 to 10 000 ms and smoothed. intervalNs is volatile so other threads can read
 * it while completed updates it.
 */
package ru.garsario.garsario.core.calls.effects.processing

import android.os.PowerManager
import kotlin.math.max

internal class EffectsCadence129 {
    @Volatile var intervalNs: Long = 66_666_667L
        private set
    private var averageMs = 0.0

    fun completed(elapsedNs: Long, powerSave: Boolean, thermal: Int) {
        val elapsedMs = (elapsedNs / 1_000_000.0).coerceIn(0.0, 10_000.0)
        // Exponential moving average of processing time.
        averageMs = if (averageMs == 0.0) elapsedMs else averageMs * 0.8 + elapsedMs * 0.2
        val target = when {
            thermal >= PowerManager.THERMAL_STATUS_CRITICAL -> 250.0
            thermal >= PowerManager.THERMAL_STATUS_SEVERE -> 166.67
            powerSave || thermal >= PowerManager.THERMAL_STATUS_MODERATE -> 100.0
            averageMs > 60.0 -> 83.34
            else -> 66.67
        }
        // The interval is the larger of the target and 1.15 times the average. With an average of
        // 70 ms and no throttling, the target is 83.34 and 70 × 1.15 = 80.5, so the interval is
        // 83.34 ms.
        intervalNs = (max(target, averageMs * 1.15) * 1_000_000L).toLong()
    }
}
