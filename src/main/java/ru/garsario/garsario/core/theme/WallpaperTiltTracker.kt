package ru.garsario.garsario.core.theme

import android.hardware.SensorManager
import android.view.Surface
import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.sqrt

/** Turns raw accelerometer samples into a smoothed, tilt-relative parallax offset. */
class WallpaperTiltTracker {
    private var base: Pair<Float, Float>? = null
    private var rotation = -1
    private var output: Pair<Float, Float> = 0f to 0f

    fun reset() {
        base = null
        rotation = -1
        output = 0f to 0f
    }

    /**
     * @param x sensor X axis (device left/right)
     * @param y sensor Y axis (device up/down)
     * @param z sensor Z axis (device toward/away from face)
     * @param displayRotation current screen rotation
     * @return normalized offset (-1f..1f) for the wallpaper to apply parallax
     */
    fun sample(
        x: Float,
        y: Float,
        z: Float,
        displayRotation: Int,
    ): Pair<Float, Float> {
        if (!x.isFinite() || !y.isFinite() || !z.isFinite()) return output

        val gravity = x * x + y * y + z * z
        // A squared magnitude below 1 leaves too little gravity to judge tilt, so the last offset
        // is kept.
        if (gravity < 1f) return output

        val (screenX, screenY) = when (displayRotation) {
            Surface.ROTATION_90 -> -y to x
            Surface.ROTATION_180 -> -x to -y
            Surface.ROTATION_270 -> y to -x
            else -> x to y
        }

        val nextX = atan2(screenX, sqrt(screenY * screenY + z * z))
        val nextY = atan2(z, screenY)
        val current = nextX to nextY

        // A rotation change clears the baseline and output, so the new orientation starts from a
        // centered offset.
        if (rotation != displayRotation) {
            reset()
            rotation = displayRotation
        }

        // The first sample after a reset becomes the rest pose that later tilts are measured
        // against.
        val currentBase = base ?: current.also { base = it }
        output = smooth(output.first, current.first - currentBase.first) to
            smooth(output.second, current.second - currentBase.second)
        return output
    }

    /**
     * [sample] for a gravity reading given by its x and y axes alone: z is the part of standard
     * gravity they leave, toward the face.
     */
    fun ingest(x: Float, y: Float, displayRotation: Int): Offset {
        val z = sqrt((SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH - x * x - y * y).coerceAtLeast(0f))
        val (dx, dy) = sample(x, y, z, displayRotation)
        return Offset(dx, dy)
    }

    private fun smooth(current: Float, raw: Float): Float {
        val delta = when {
            // Wraps the difference into -π..π; e.g. 6.0 rad becomes about -0.28 rad.
            raw > PI -> raw - TWO_PI
            raw < -PI -> raw + TWO_PI
            else -> raw
        }.coerceIn(-LIMIT_RADIANS, LIMIT_RADIANS)

        // Clamped to ±0.35 rad, then scaled: a 0.175 rad tilt gives 0.5.
        val target = delta / LIMIT_RADIANS
        // Moves 12% of the way per sample: from 0 toward 1 gives 0.12, then about 0.23.
        return current + (target - current) * SMOOTHING
    }

    private companion object {
        const val TWO_PI = (2f * PI).toFloat()
        const val LIMIT_RADIANS = 0.35f
        const val SMOOTHING = 0.12f
    }
}
