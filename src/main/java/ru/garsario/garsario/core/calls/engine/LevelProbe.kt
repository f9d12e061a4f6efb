package ru.garsario.garsario.core.calls.engine

/**
 * Tracks remote audio energy to detect speech. Feed it the cumulative
 * `totalAudioEnergy`/`totalSamplesDuration` from `RTCInboundRtpStreamStats`.
 * Falls back to a raw 0..1 `audioLevel` for any stack that only exposes that.
 * Returns true while the level is at or above the speaking threshold, false once
 * [QUIET_TICKS_TO_STOP] quiet ticks have passed, and null otherwise.
 */
class LevelProbe {
    private var energy = 0.0
    private var samples = 0.0
    private var primed = false
    private var quiet = 0

    /** RMS amplitude over the stat interval = sqrt(Δenergy/Δsamples). */
    fun update(totalEnergy: Any?, totalSamples: Any?, level: Any?): Boolean? {
        val rms = if (totalEnergy is Number && totalSamples is Number) {
            val de = totalEnergy.toDouble() - energy
            val dn = totalSamples.toDouble() - samples
            energy = totalEnergy.toDouble()
            samples = totalSamples.toDouble()
            // Without priming, the first delta would be taken against zero and report the
            // whole-stream average.
            if (!primed) { primed = true; return null } // first sample only primes the deltas
            // Counters that go backwards or show no new samples give null, leaving the quiet count
            // untouched. Example: Δenergy 0.0025 over Δsamples 1.0 gives RMS 0.05, which is
            // speaking.
            if (dn > 0 && de >= 0) kotlin.math.sqrt(de / dn) else null
        } else if (level is Number) {
            level.toDouble() // already a 0..1 RMS
        } else null
        rms ?: return null
        return if (rms >= SPEAKING_RMS) { quiet = 0; true }
        else {
            // The count is capped, so long silence keeps returning false without overflowing.
            if (quiet < QUIET_TICKS_TO_STOP) quiet++
            if (quiet >= QUIET_TICKS_TO_STOP) false else null
        }
    }

    /**
     * Clearing primed makes the next cumulative reading prime again instead of being diffed
     * against zero.
     */
    fun reset() { energy = 0.0; samples = 0.0; quiet = 0; primed = false }

    companion object {
        /** at or above this RMS → speaking */
        const val SPEAKING_RMS = 0.035
        const val QUIET_TICKS_TO_STOP = 2
    }
}
