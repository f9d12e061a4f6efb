package ru.garsario.garsario.core.calls.engine

import kotlin.math.log10
import kotlin.math.roundToInt

object VoiceLevels {
    // dBFS window mapped to 0..1; NaN and silence clamp to 0.
    const val FLOOR_RMS = 0.01   // = −40 dBFS
    const val CEIL_RMS = 0.3     // ≈ −10 dBFS
    const val STEP = 0.05f       // quantization step of the level
    const val ATTACK = 0.7f      // share of a rise covered per update
    const val RELEASE = 0.35f    // share of a fall covered per update

    fun normalize(rms: Double): Float {
        if (rms.isNaN() || rms <= FLOOR_RMS) return 0f
        if (rms >= CEIL_RMS) return 1f
        // E.g. rms 0.055 is about −25.2 dB; with bounds −40 and −10.46 that gives 14.8 / 29.5 ≈
        // 0.50.
        val db = 20 * log10(rms)
        val floor = 20 * log10(FLOOR_RMS)
        val ceil = 20 * log10(CEIL_RMS)
        return ((db - floor) / (ceil - floor)).toFloat().coerceIn(0f, 1f)
    }

    // Rises fast, falls slow, moves in 0.05-steps so bars don't flicker.
    fun step(prev: Float, target: Float): Float {
        if (target > prev) return quantize(prev + (target - prev) * ATTACK)
        val down = quantize(prev + (target - prev) * RELEASE)
        if (down < prev) return down // the eased fall already moves the level
        // eased fall rounds back to prev: drop at least one step toward the target
        return quantize(maxOf(prev - STEP, quantize(target)).coerceAtLeast(0f))
    }

    fun quantize(v: Float) = ((v.coerceIn(0f, 1f) / STEP).roundToInt() * STEP).coerceIn(0f, 1f)
}
