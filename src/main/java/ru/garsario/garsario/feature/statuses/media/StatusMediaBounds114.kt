/*
 * Holds byte, pixel and time limits for status media, plus helpers that scale video and photo
 * dimensions, pick a decode sample factor and copy a stream under a byte cap. The helpers share
 * only the constants: callers pass dimensions or streams and get back target sizes, a power-of-two
 * factor or the copied byte count.
 */
package ru.garsario.garsario.feature.statuses.media

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.ensureActive

object StatusMediaBounds114 {
    const val INPUT_BYTES = 128L * 1024L * 1024L
    const val PHOTO_BYTES = 5L * 1024L * 1024L
    const val VIDEO_BYTES = 28L * 1024L * 1024L
    const val DECODE_PIXELS = 16_777_216L
    const val EXPORT_TIMEOUT_MS = 120_000L

    fun videoSize(width: Int, height: Int, shortSide: Int): Pair<Int, Int> {
        require(width in 2..16_384 && height in 2..16_384 && shortSide in 2..640)
        // The scale never exceeds 1 and also caps the long side at 1920; for example, 1280x720
        // with shortSide 360 gives a scale of 0.5 and a size of 640x360.
        val scale = minOf(1.0, shortSide.toDouble() / minOf(width, height), 1_920.0 / max(width, height))
        fun even(value: Int): Int = (Math.floor(value * scale / 2).toInt() * 2).coerceAtLeast(2)
        return even(width) to even(height)
    }

    fun photoSize(width: Int, height: Int, maxEdge: Int = 1_600): Pair<Int, Int> {
        require(width > 0 && height > 0 && maxEdge > 0)
        val scale = minOf(1.0, maxEdge.toDouble() / max(width, height))
        return max(1, Math.floor(width * scale).toInt()) to max(1, Math.floor(height * scale).toInt())
    }

    /**
     * The sample doubles until both ceiling-divided sides multiply to at most DECODE_PIXELS; for
     * example, 8000x6000 (48M pixels) returns 2, giving 4000x3000 (12M pixels).
     */
    fun decodeSample(width: Int, height: Int): Int {
        require(width > 0 && height > 0)
        var sample = 1
        while (true) {
            val step = sample.toLong()
            val w = (width + step - 1L) / step
            val h = (height + step - 1L) / step
            if (w * h <= DECODE_PIXELS) return sample
            sample *= 2
        }
    }

    suspend fun copy(input: InputStream, output: OutputStream, maxBytes: Long = INPUT_BYTES): Long {
        require(maxBytes > 0)
        val buffer = ByteArray(16 * 1024)
        var total = 0L
        while (true) {
            // Cancellation is checked both before and after each blocking read.
            coroutineContext.ensureActive()
            val allowed = maxBytes - total
            // Читаем на байт больше допустимого, чтобы обнаружить превышение лимита.
            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), allowed + 1L).toInt())
            coroutineContext.ensureActive()
            if (read < 0) return total
            // The requested length is always at least 1, so a zero-byte read throws here instead
            // of looping forever.
            if (read == 0) throw IOException("status_media_empty_read")
            if (read > allowed) throw IOException("status_media_size_limit")
            output.write(buffer, 0, read)
            total += read
        }
    }
}
