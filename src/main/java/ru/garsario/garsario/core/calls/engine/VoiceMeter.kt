package ru.garsario.garsario.core.calls.engine

import kotlin.math.sqrt

class VoiceMeter {
    private var energy = 0.0
    private var samples = 0.0
    private var primed = false
    var value = 0f
        private set

    // RMS comes from the deltas of cumulative energy and sample counters when both
    // are present; otherwise the raw level stands in.
    fun update(totalEnergy: Any?, totalSamples: Any?, level: Any?): Float {
        val rms = if (totalEnergy is Number && totalSamples is Number) {
            val de = totalEnergy.toDouble() - energy
            val ds = totalSamples.toDouble() - samples
            energy = totalEnergy.toDouble()
            samples = totalSamples.toDouble()
            // First counters only set the baseline: their cumulative totals would
            // otherwise read as one huge delta.
            if (!primed) { primed = true; return value }
            // A falling energy counter or no new samples gives no reading; the level then holds.
            if (ds > 0 && de >= 0) sqrt(de / ds) else null
        } else {
            (level as? Number)?.toDouble()
        }
        // Without a usable reading the level is returned unchanged, not eased toward zero.
        val target = rms?.let(VoiceLevels::normalize) ?: return value
        value = VoiceLevels.step(value, target)
        return value
    }

    /**
     * Zeroes the level but keeps the counter baseline, unlike reset().
     */
    fun silence(): Float {
        value = 0f
        return value
    }

    // Clears the counter baseline and the level.
    fun reset() {
        energy = 0.0
        samples = 0.0
        primed = false
        value = 0f
    }
}
