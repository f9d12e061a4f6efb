package ru.garsario.garsario.core.calls.effects.processing

import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.roundToInt

/** Pixel work of the effects pipeline on ARGB IntArrays and I420 planes. */
object EffectsPixels129 {
    private const val MAX_SIDE = 640

    /** Processing size: the longer side at most 640 px, both sides even. */
    fun fit(width: Int, height: Int): Pair<Int, Int> {
        val scale = minOf(1f, MAX_SIDE.toFloat() / max(width, height))
        return (((width * scale).toInt() / 2) * 2).coerceAtLeast(2) to (((height * scale).toInt() / 2) * 2).coerceAtLeast(2)
    }

    fun fromI420(
        width: Int, height: Int,
        dataY: ByteBuffer, strideY: Int,
        dataU: ByteBuffer, strideU: Int,
        dataV: ByteBuffer, strideV: Int,
    ): IntArray {
        val out = IntArray(width * height)
        for (y in 0 until height) for (x in 0 until width) {
            val lum = (dataY.get(y * strideY + x).toInt() and 0xFF) - 16
            val u = (dataU.get((y / 2) * strideU + x / 2).toInt() and 0xFF) - 128
            val v = (dataV.get((y / 2) * strideV + x / 2).toInt() and 0xFF) - 128
            val c = 1.164f * lum
            val r = (c + 1.596f * v).roundToInt().coerceIn(0, 255)
            val g = (c - 0.392f * u - 0.813f * v).roundToInt().coerceIn(0, 255)
            val b = (c + 2.017f * u).roundToInt().coerceIn(0, 255)
            out[y * width + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        return out
    }

    fun toI420(
        pixels: IntArray, width: Int, height: Int,
        dataY: ByteBuffer, strideY: Int,
        dataU: ByteBuffer, strideU: Int,
        dataV: ByteBuffer, strideV: Int,
    ) {
        for (y in 0 until height) for (x in 0 until width) {
            val p = pixels[y * width + x]
            val r = p shr 16 and 0xFF; val g = p shr 8 and 0xFF; val b = p and 0xFF
            dataY.put(y * strideY + x, ((66 * r + 129 * g + 25 * b + 128 shr 8) + 16).coerceIn(0, 255).toByte())
            if (y % 2 == 0 && x % 2 == 0) {
                dataU.put((y / 2) * strideU + x / 2, ((-38 * r - 74 * g + 112 * b + 128 shr 8) + 128).coerceIn(0, 255).toByte())
                dataV.put((y / 2) * strideV + x / 2, ((112 * r - 94 * g - 18 * b + 128 shr 8) + 128).coerceIn(0, 255).toByte())
            }
        }
    }

    /** Rotates clockwise by [rotation] degrees (0, 90, 180, 270); 90 and 270 swap the sides. */
    fun rotate(pixels: IntArray, width: Int, height: Int, rotation: Int): IntArray {
        val turn = ((rotation % 360) + 360) % 360
        if (turn == 0) return pixels
        val out = IntArray(pixels.size)
        for (y in 0 until height) for (x in 0 until width) {
            val p = pixels[y * width + x]
            when (turn) {
                90 -> out[x * height + (height - 1 - y)] = p
                180 -> out[(height - 1 - y) * width + (width - 1 - x)] = p
                else -> out[(width - 1 - x) * height + y] = p
            }
        }
        return out
    }

    /** A box blur of radius 1/40 of the longer side, run twice. */
    fun blur(camera: IntArray, width: Int, height: Int): IntArray {
        val radius = max(2, max(width, height) / 40)
        var pass = camera
        repeat(2) {
            pass = boxBlur(pass, width, height, radius, horizontal = true)
            pass = boxBlur(pass, width, height, radius, horizontal = false)
        }
        return pass
    }

    private fun boxBlur(src: IntArray, width: Int, height: Int, radius: Int, horizontal: Boolean): IntArray {
        val out = IntArray(src.size)
        val lines = if (horizontal) height else width
        val length = if (horizontal) width else height
        for (line in 0 until lines) {
            var r = 0; var g = 0; var b = 0
            fun at(i: Int): Int {
                val k = i.coerceIn(0, length - 1)
                return if (horizontal) src[line * width + k] else src[k * width + line]
            }
            for (i in -radius..radius) { val p = at(i); r += p shr 16 and 0xFF; g += p shr 8 and 0xFF; b += p and 0xFF }
            val n = radius * 2 + 1
            for (i in 0 until length) {
                val idx = if (horizontal) line * width + i else i * width + line
                out[idx] = (0xFF shl 24) or ((r / n) shl 16) or ((g / n) shl 8) or (b / n)
                val add = at(i + radius + 1); val drop = at(i - radius)
                r += (add shr 16 and 0xFF) - (drop shr 16 and 0xFF)
                g += (add shr 8 and 0xFF) - (drop shr 8 and 0xFF)
                b += (add and 0xFF) - (drop and 0xFF)
            }
        }
        return out
    }

    /** Person over background by the person confidence, sampled from the (smaller) alpha map. */
    fun blend(
        foreground: IntArray, background: IntArray, width: Int, height: Int,
        alpha: FloatArray, alphaWidth: Int, alphaHeight: Int,
    ): IntArray {
        val out = IntArray(width * height)
        for (y in 0 until height) {
            val ay = (y * alphaHeight / height).coerceIn(0, alphaHeight - 1)
            for (x in 0 until width) {
                val a = alpha[ay * alphaWidth + (x * alphaWidth / width).coerceIn(0, alphaWidth - 1)].coerceIn(0f, 1f)
                val f = foreground[y * width + x]; val bg = background[y * width + x]
                fun mix(shift: Int) = ((f shr shift and 0xFF) * a + (bg shr shift and 0xFF) * (1 - a)).toInt()
                out[y * width + x] = (0xFF shl 24) or (mix(16) shl 16) or (mix(8) shl 8) or mix(0)
            }
        }
        return out
    }
}
