/*
 * Shrinks video dimensions so the short side fits a limit, keeping the aspect ratio, and estimates
 * a bitrate at 0.14 bits per pixel per frame.
 */
package ru.garsario.garsario.feature.statuses.media

import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

object VideoMath {
    /** Короткая сторона ≤ maxShort, масштабированная сторона округляется до чётного (не меньше 2). */
    fun targetSize(width: Int, height: Int, maxShort: Int): Pair<Int, Int> {
        if (width <= 0 || height <= 0) return width to height
        val short = min(width, height)
        // Sizes already within the limit are returned unchanged. For example, 1920x1080 with
        // maxShort 720 scales by 2/3 to 1280x720.
        if (short <= maxShort) return width to height
        val scale = maxShort.toDouble() / short
        // Rounds to the nearest even value, at least 2, so even(1279.6) gives 1280.
        fun even(v: Double): Int = (v / 2.0).roundToInt().let { it * 2 }.coerceAtLeast(2)
        return if (width <= height) maxShort to even(height * scale)
        else even(width * scale) to maxShort
    }

    /** Целевой битрейт (bps) ~ bpp 0.14. */
    fun bitrate(width: Int, height: Int, fps: Int = 30): Int =
        if (width <= 0 || height <= 0) 0 else (width * 0.14 * height * fps).toInt()
}
