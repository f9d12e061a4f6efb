/*
 * Applies face-anchored geometric warps and whole-frame color styles to opaque ARGB frames no
 * larger than 640x640 pixels. warp and warpForeground share one implementation: each face pose
 * maps frame pixels into a face model space where a face is 1000 units wide, the lenses chosen by
 * id displace that point, and the frame is sampled back bilinearly at the displaced spot. When a
 * foreground mask is passed, it is resampled to frame size and warped along the same path, then
 * published through foregroundAlpha. style builds a luminance plane first, then derives each
 * output pixel from the source pixel, its four neighbours and that luminance. Output buffers are
 * reused while the frame size stays the same, so each call overwrites the array returned by the
 * previous call of the same method.
 */
package ru.garsario.garsario.core.calls.effects.processing

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Деформации лица и стилизация ARGB-кадра. Буферы переиспользуются между кадрами одного размера. */
class EffectsPixels132 {
    /**
     * Output of warpImpl, reused while source.size is unchanged and reallocated when the size
     * differs.
     */
    private var warped = IntArray(0)
    private var filtered = IntArray(0)
    private var luminance = IntArray(0)
    /**
     * Per-pixel mask at frame resolution; the same array is wrapped into foregroundAlpha and then
     * patched for warped pixels.
     */
    private var alphaScratch = FloatArray(0)
    /**
     * Reset to null at the start of every warp call and set only when a mask was given and at
     * least one pose reached the warp loop.
     */
    var foregroundAlpha: PersonAlpha129? = null
        private set

    /**
     * Drops every buffer so its memory can be released; the next warp or style call allocates
     * fresh arrays.
     */
    fun clear() {
        warped = IntArray(0)
        filtered = IntArray(0)
        luminance = IntArray(0)
        alphaScratch = FloatArray(0)
        foregroundAlpha = null
    }

    fun warp(
        source: IntArray,
        width: Int,
        height: Int,
        id: String,
        faces: List<FacePose129>,
        timestampNs: Long,
    ): IntArray = warpImpl(source, width, height, id, faces, timestampNs, alpha = null)

    fun warpForeground(
        source: IntArray,
        width: Int,
        height: Int,
        id: String,
        faces: List<FacePose129>,
        timestampNs: Long,
        alpha: PersonAlpha129,
    ): IntArray = warpImpl(source, width, height, id, faces, timestampNs, alpha)

    private fun warpImpl(
        source: IntArray,
        w: Int,
        h: Int,
        id: String,
        poses: List<FacePose129>,
        ts: Long,
        alpha: PersonAlpha129?,
    ): IntArray {
        // Cleared first so an early return never leaves the previous frame's mask visible.
        foregroundAlpha = null
        // An unknown id returns the input untouched before the size check runs.
        val lenses = warps[id] ?: return source
        checkSize(source, w, h)
        if (poses.isEmpty()) return source
        // Starting from a full copy means pixels outside every lens keep their source color.
        val dest = if (warped.size == source.size) warped else IntArray(source.size).also { warped = it }
        source.copyInto(dest)
        if (alpha != null) {
            // The mask may have its own resolution within 1..640 on each side and is stretched to
            // the frame below.
            require(alpha.width in 1..640 && alpha.height in 1..640 && alpha.values.size == alpha.width * alpha.height)
            val values = if (alphaScratch.size == source.size) alphaScratch else FloatArray(source.size).also { alphaScratch = it }
            // The whole mask is resampled before warping because pixels no lens touches keep this
            // unwarped value.
            for (y in 0 until h) for (x in 0 until w) values[y * w + x] = sampleAlpha(alpha, x.toFloat(), y.toFloat(), w, h)
            foregroundAlpha = PersonAlpha129(values, w, h)
        }
        // Time folds into a six-second cycle mapped to 0..2π radians; for example 1.5e9 ns gives
        // π/2. Negative timestamps count as 0.
        val phase = ((ts.coerceAtLeast(0) % 6_000_000_000L) / 6_000_000_000.0 * Math.PI * 2).toFloat()
        // At most three faces are processed, in list order, and each one warps dest while still
        // sampling from the unmodified source.
        poses.take(3).forEach { pose ->
            if (!pose.x.isFinite() || !pose.y.isFinite() || !pose.width.isFinite() || !pose.roll.isFinite()) return@forEach
            // Poses narrower than 8 px, or wider than four times the larger frame side, are
            // skipped as unusable.
            if (pose.width < 8f || pose.width > maxOf(w, h) * 4f) return@forEach
            // Degrees are converted to radians with the factor π/180; c and s rotate model space
            // into the image.
            val rad = (pose.roll % 360f) * 0.017453292f; val c = cos(rad); val s = sin(rad)
            // Model units are scaled so the face width equals 1000 units; a pose width of 200 px
            // gives scale 0.2.
            val scale = pose.width / 1000f; val inv = 1f / scale
            var minX = Float.POSITIVE_INFINITY; var minY = Float.POSITIVE_INFINITY
            var maxX = Float.NEGATIVE_INFINITY; var maxY = Float.NEGATIVE_INFINITY
            // The corners of this model rectangle are rotated and scaled to find the pixel box
            // that can contain any lens. With x=320, y=240, width 200 and roll 0, the box is x
            // 168..472 and y 60..446.
            val modelX = floatArrayOf(-760f, 760f)
            val modelY = floatArrayOf(-900f, 1030f)
            for (mx in modelX) for (my in modelY) {
                val ex = pose.x + (mx * c - my * s) * scale; val ey = pose.y + (mx * s + my * c) * scale
                minX = minOf(minX, ex); maxX = max(maxX, ex); minY = minOf(minY, ey); maxY = max(maxY, ey)
            }
            // The +1 turns a truncated maximum into an exclusive bound, and clamping keeps the
            // loops inside the frame.
            val left = minX.toInt().coerceIn(0, w); val right = (maxX.toInt() + 1).coerceIn(0, w)
            val top = minY.toInt().coerceIn(0, h); val bottom = (maxY.toInt() + 1).coerceIn(0, h)
            for (py in top until bottom) for (px in left until right) {
                // Each pixel centre is moved into pose-relative, unscaled coordinates.
                val qx = (px + .5f - pose.x) * inv; val qy = (py + .5f - pose.y) * inv
                // This rotates by -roll, the inverse of the model-to-image rotation applied at the
                // end.
                var x = qx * c + qy * s; var y = -qx * s + qy * c; var changed = false
                // Lenses run in order, and each one tests and displaces the coordinates already
                // moved by earlier lenses.
                lenses.forEach { lens ->
                    val dx = (x - lens.x) / lens.rx; val dy = (y - lens.y) / lens.ry
                    val q = dx * dx + dy * dy
                    // Points outside the lens ellipse are untouched; the falloff i runs from 1 at
                    // the centre to 0 at the rim, so every effect fades to zero at the border.
                    if (q >= 1f) return@forEach
                    changed = true
                    val i = 1f - sqrt(q); val ex = x - lens.x; val ey = y - lens.y
                    when (lens.kind) {
                        1 -> {
                            // Swirl: the normalised offset is rotated by amountX·i² radians, so
                            // warp_swirl turns the centre by 1.70 rad and the rim not at all.
                            val k = i * i * lens.amountX; val ck = cos(k); val sk = sin(k)
                            x = lens.x + (dx * ck - dy * sk) * lens.rx
                            y = lens.y + (dx * sk + dy * ck) * lens.ry
                        }
                        2 -> {
                            // Shift: the sample point moves by up to amountX and amountY model
                            // units at the lens centre.
                            x += lens.amountX * (i * i)
                            y += lens.amountY * (i * i)
                        }
                        3 -> {
                            // Ripple: each axis is displaced sinusoidally by the other coordinate,
                            // animated through phase in opposite directions.
                            x += sin(.014f * y + phase) * lens.amountX * (i * i)
                            y += sin(.011f * x - phase) * lens.amountY * (i * i)
                        }
                        4 -> {
                            // Same scaling as the default case, but the amounts oscillate with
                            // phase by ±0.15 and ±0.12.
                            val sx = 1f - (sin(phase) * .15f + lens.amountX) * (i * i)
                            val sy = 1f - (lens.amountY + cos(phase) * .12f) * (i * i)
                            x = lens.x + ex * sx * sx
                            y = lens.y + ey * sy * sy
                        }
                        else -> {
                            // The sample offset is scaled by sx². With amount 0.55 at the centre,
                            // sx² ≈ 0.2025, so the point is read at about one fifth of its
                            // distance and the area looks about five times larger. Negative
                            // amounts push the sample outward and shrink the area.
                            val sx = 1f - lens.amountX * (i * i); val sy = 1f - lens.amountY * (i * i)
                            x = lens.x + ex * sx * sx
                            y = lens.y + ey * sy * sy
                        }
                    }
                }
                // Unchanged pixels keep the copied source value, which avoids a needless resample.
                if (changed) {
                    // This maps back to image space; the -0.5 converts the pixel-centre convention
                    // to the integer-centre convention that sample uses.
                    val sx = pose.x + (x * c - y * s) * scale - .5f
                    val sy = pose.y + (x * s + y * c) * scale - .5f
                    val destinationIndex = py * w + px
                    dest[destinationIndex] = sample(source, w, h, sx, sy)
                    // The mask is resampled at the same source point, so the foreground shape
                    // follows the deformation.
                    if (alpha != null) alphaScratch[destinationIndex] = sampleAlpha(alpha, sx, sy, w, h)
                }
            }
        }
        return dest
    }

    fun style(source: IntArray, width: Int, height: Int, id: String, timestampNs: Long): IntArray {
        // Unknown ids return the input as-is. Buffers are reallocated only when the pixel count
        // changes.
        if (id !in styleIds) return source; checkSize(source, width, height)
        if (filtered.size != source.size) filtered = IntArray(source.size)
        if (luminance.size != source.size) luminance = IntArray(source.size)
        // The weights sum to 256, so the shift by 8 keeps luminance within 0..255.
        for (i in source.indices) {
            val p = source[i]
            luminance[i] = (((p shr 16 and 255) * 77 + (p shr 8 and 255) * 150 + (p and 255) * 29) ushr 8)
        }
        if (id == "style_mosaic") {
            // Первая строка и первый столбец каждой ячейки закрашиваются цветом сетки.
            val cell = max(5, minOf(width, height) / 22)
            var top = 0
            while (top < height) {
                var left = 0
                while (left < width) {
                    // Cells on the right and bottom edges may be cut short, and count uses their
                    // real size, so it is never zero.
                    val bottom = minOf(top + cell, height); val rightEdge = minOf(left + cell, width)
                    var r = 0; var g = 0; var b = 0
                    for (y in top until bottom) for (x in left until rightEdge) {
                        val p = source[y * width + x]; r += p shr 16 and 255; g += p shr 8 and 255; b += p and 255
                    }
                    val count = (bottom - top) * (rightEdge - left)
                    val color = rgb(quant(r / count, 8), quant(g / count, 8), quant(b / count, 8))
                    for (y in top until bottom) {
                        val grid = y == top
                        for (x in left until rightEdge) filtered[y * width + x] = if (grid || x == left) 0xE6DCD0 or -16777216 else color
                    }
                    left += cell
                }
                top += cell
            }
            return filtered
        }
        // The frame counter advances every 150 ms and wraps at 256; it drives vhs and film noise.
        val frame = ((timestampNs.coerceAtLeast(0) / 150_000_000L) % 256).toInt()
        for (y in 0 until height) for (x in 0 until width) {
            val idx = y * width + x
            val p = source[idx]; var r = p shr 16 and 255; var g = p shr 8 and 255; var b = p and 255
            val lum = luminance[idx]
            // Neighbour indices clamp at the borders, so an edge pixel uses itself in place of the
            // missing neighbour.
            val xl = max(0, x - 1) + y * width; val xr = y * width + min(width - 1, x + 1)
            val yu = max(0, y - 1) * width + x; val yd = min(height - 1, y + 1) * width + x
            // Edge strength is the sum of the horizontal and vertical central luminance
            // differences, capped at 255.
            val edge = (abs(luminance[xl] - luminance[xr]) + abs(luminance[yu] - luminance[yd])).coerceAtMost(255)
            // Blur of one channel that weights the centre twice and each of the four neighbours
            // once, divided by 6.
            fun avg(shift: Int) = (((source[idx] shr shift) and 255) * 2 + ((source[xl] shr shift) and 255) + ((source[xr] shr shift) and 255) + ((source[yu] shr shift) and 255) + ((source[yd] shr shift) and 255)) / 6
            when (id) {
                "style_comic" -> if (edge > 48) { r = 24; g = 20; b = 38 } else { r = quant(r, 5); g = quant(g, 5); b = quant(b, 5); if ((x + y) % 6 == 0 && lum in 70..190) { r = r * 4 / 5; g = g * 4 / 5; b = b * 4 / 5 } }
                "style_manga" -> {
                    // The first matching tone wins: edges become near-black, dark areas dark grey,
                    // mid-tones get a sparse dot pattern, and the rest becomes paper white.
                    val v = when { edge > 45 -> 12; lum < 82 -> 26; lum < 178 && (x + y * 2) % 5 == 0 -> 80; else -> 242 }
                    r = v; g = v; b = v
                }
                "style_pop_art" -> {
                    // Picks a palette per frame quadrant: 0 top-left, 1 top-right, 2 bottom-left,
                    // 3 bottom-right. lum/64 then picks one of its four entries.
                    val palette = popPalettes[(if (y < height / 2) 0 else 2) + if (x < width / 2) 0 else 1]
                    val c = palette[(lum / 64).coerceAtMost(3)]; r = c shr 16 and 255; g = c shr 8 and 255; b = c and 255
                }
                "style_poster" -> { r = quant(r, 4); g = quant(g, 4); b = quant(b, 4) }
                "style_ink" -> { val v = if (edge <= 35 && lum >= 125) 245 else 18; r = v; g = v; b = v }
                "style_pixel" -> {
                    // Pixels copy their cell's centre pixel; on 640x480 the cell is 15, so x=20
                    // reads x=22. Clamping covers partial cells at the edges.
                    val cell = max(4, minOf(width, height) / 32); val sx = (x / cell) * cell + cell / 2; val sy = (y / cell) * cell + cell / 2
                    val c = source[sy.coerceAtMost(height - 1) * width + sx.coerceAtMost(width - 1)]; r = c shr 16 and 255; g = c shr 8 and 255; b = c and 255
                }
                "style_watercolor" -> { r = quant(avg(16), 9) * 9 + 248; g = quant(avg(8), 9) * 9 + 242; b = quant(avg(0), 9) * 9 + 230; r /= 10; g /= 10; b /= 10 }
                "style_sketch" -> { val sketch = (255 - edge * 3 - (255 - lum) / 8).coerceIn(0, 255); r = sketch; g = sketch; b = sketch }
                "style_outline" -> if (edge > 40) { r = 255; g = 237; b = 153 } else { r /= 4; g /= 4; b /= 3 }
                "style_retro_game" -> { val cell = max(3, minOf(width, height) / 48); val c = source[(y / cell) * cell * width + (x / cell) * cell]; r = quant(c shr 16 and 255, 4); g = quant(c shr 8 and 255, 4); b = quant(c and 255, 3) }
                "style_gameboy" -> { val value = (lum + if ((x + y) % 2 == 0) 11 else -11).coerceIn(0, 255); val c = gamePalette[(value / 64).coerceAtMost(3)]; r = c shr 16 and 255; g = c shr 8 and 255; b = c and 255 }
                "style_vhs" -> { r = source[(x + 2).coerceAtMost(width - 1) + y * width] shr 16 and 255; b = source[y * width + (x - 2).coerceAtLeast(0)] and 255; if (y % 4 == 0) { r = r * 3 / 4; g = g * 3 / 4; b = b * 3 / 4 }; if ((y + frame) % 83 < 2) { r += 22; g += 22; b += 22 } }
                "style_film" -> { val grain = noise(x, y, frame) / 10; val vignette = ((abs(x * 2 - width).toFloat() / width + abs(y * 2 - height).toFloat() / height) * 13f).toInt(); val nr = (r * 88 + g * 8 + b * 4) / 100 + 16 + grain - vignette; val ng = (r * 7 + g * 87 + b * 6) / 100 + 7 + grain - vignette; val nb = (r * 8 + g * 12 + b * 80) / 100 - 4 + grain - vignette; r = nr; g = ng; b = nb }
                "style_noir" -> { val v = ((lum - 128) * 3 / 2 + 124).coerceIn(0, 255); r = v; g = v; b = v }
                "style_sepia" -> { val nr = (r * 393 + g * 769 + b * 189) / 1000; val ng = (r * 349 + g * 686 + b * 168) / 1000; val nb = (r * 272 + g * 534 + b * 131) / 1000; r = nr; g = ng; b = nb }
                "style_cold" -> { r -= 18; g += 8; b += 34 }
                "style_warm" -> { r += 30; g += 12; b -= 23 }
                "style_neon" -> { r = 12 + edge * 4 / 5; g = 5 + edge / 4; b = 28 + edge * 3 / 2 }
                "style_thermal" -> { val c = thermalPalette[(lum / 52).coerceAtMost(4)]; r = c shr 16 and 255; g = c shr 8 and 255; b = c and 255 }
                "style_nightvision" -> { val n = noise(x, y, frame) / 8; val v = (lum + n).coerceIn(0, 255); r = v / 9; g = min(255, v * 5 / 4 + 14); b = v / 5; if (y % 3 == 0) g = g * 4 / 5 }
                "style_negative" -> { r = 255 - r; g = 255 - g; b = 255 - b }
                "style_duotone" -> { r = 25 + lum * 230 / 255; g = 23 + lum * 176 / 255; b = 69 + lum * 89 / 255 }
                "style_dream" -> { r = (r * 2 + avg(16) + 255) / 4; g = (g * 2 + avg(8) + 230) / 4; b = (b * 2 + avg(0) + 255) / 4 }
            }
            // Many branches produce values outside 0..255, such as cold, warm, film and vhs; rgb
            // clamps them and forces full opacity.
            filtered[idx] = rgb(r, g, b)
        }
        return filtered
    }

    /**
     * Bilinear sampling with edge clamping; any source alpha is dropped.
     */
    private fun sample(p: IntArray, w: Int, h: Int, sx: Float, sy: Float): Int {
        // A non-finite coordinate falls back to the first pixel, so NaN never reaches the array
        // index.
        if (!sx.isFinite() || !sy.isFinite()) return p[0]
        val x = sx.coerceIn(0f, w - 1f); val y = sy.coerceIn(0f, h - 1f)
        val x0 = x.toInt(); val y0 = y.toInt(); val x1 = min(x0 + 1, w - 1); val y1 = min(y0 + 1, h - 1)
        val fx = x - x0; val fy = y - y0; val a = p[y0 * w + x0]; val b = p[y0 * w + x1]; val c = p[y1 * w + x0]; val d = p[y1 * w + x1]
        // Rounding by +0.5 before truncation; the clamp guards against float error past 255.
        fun ch(shift: Int): Int { val t = ((a shr shift and 255) * (1 - fx) + (b shr shift and 255) * fx) * (1 - fy) + ((c shr shift and 255) * (1 - fx) + (d shr shift and 255) * fx) * fy; return (t + .5f).toInt().coerceIn(0, 255) }
        return rgb(ch(16), ch(8), ch(0))
    }
    private fun sampleAlpha(source: PersonAlpha129, x: Float, y: Float, targetWidth: Int, targetHeight: Int): Float {
        // Maps pixel centres between resolutions; with a 160-wide mask and a 640-wide frame, x=10
        // becomes 10.5·0.25-0.5 = 2.125.
        val modelX = ((x + .5f) * source.width / targetWidth - .5f).coerceIn(0f, source.width - 1f)
        val modelY = ((y + .5f) * source.height / targetHeight - .5f).coerceIn(0f, source.height - 1f)
        val x0 = modelX.toInt(); val y0 = modelY.toInt(); val x1 = min(x0 + 1, source.width - 1); val y1 = min(y0 + 1, source.height - 1)
        val fx = modelX - x0; val fy = modelY - y0
        val top = sampleAlphaValue(source, x0, y0) * (1f - fx) + sampleAlphaValue(source, x1, y0) * fx
        val bottom = sampleAlphaValue(source, x0, y1) * (1f - fx) + sampleAlphaValue(source, x1, y1) * fx
        return top * (1f - fy) + bottom * fy
    }
    private fun sampleAlphaValue(source: PersonAlpha129, x: Int, y: Int): Float {
        val value = source.values[y * source.width + x]
        // A non-finite mask value counts as background, and others are limited to 0..1.
        return if (value.isFinite()) value.coerceIn(0f, 1f) else 0f
    }
    /**
     * x, y, rx and ry are in face model units; amountY defaults to amountX and kind 0 selects the
     * scaling lens.
     */
    private data class Lens(val x: Float, val y: Float, val rx: Float, val ry: Float, val amountX: Float, val amountY: Float = amountX, val kind: Int = 0)
    /**
     * Each channel is clamped and the alpha byte forced to full opacity.
     */
    private fun rgb(r: Int, g: Int, b: Int): Int = -16777216 or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)
    /**
     * Snaps to levels evenly spaced steps; quant(200, 5) gives 927/255 = 3, then 3·255/4 = 191.
     */
    private fun quant(value: Int, levels: Int): Int { val steps = levels - 1; return (value * steps + 127) / 255 * 255 / steps }
    /**
     * Integer hash of position and frame; the top 8 bits minus 128 give -128..127.
     */
    private fun noise(x: Int, y: Int, frame: Int): Int = (((x * 73856093) xor (y * 19349663) xor (frame * 83492791)) ushr 24) - 128
    /**
     * Rejects frames larger than 640 on either side or arrays whose length is not width·height,
     * throwing IllegalArgumentException.
     */
    private fun checkSize(p: IntArray, w: Int, h: Int) { require(w in 1..640 && h in 1..640); require(p.size == w * h) }

    companion object {
        /**
         * Every id here has a branch in style; mosaic is handled before the per-pixel loop.
         */
        val styleIds = setOf("style_comic", "style_manga", "style_pop_art", "style_poster", "style_ink", "style_sketch", "style_outline", "style_watercolor", "style_pixel", "style_mosaic", "style_retro_game", "style_gameboy", "style_vhs", "style_film", "style_noir", "style_sepia", "style_cold", "style_warm", "style_neon", "style_thermal", "style_nightvision", "style_negative", "style_duotone", "style_dream")
        private val gamePalette = intArrayOf(-15385817, -12817347, -7427507, -2692972)
        private val thermalPalette = intArrayOf(-15260817, -14192956, -14101827, -15553, -768958)
        private val popPalettes = arrayOf(
            intArrayOf(-14214840, -831862, -15545, -4432),
            intArrayOf(-15384989, -14895444, -5644456, -659530),
            intArrayOf(-11394473, -8561714, -11544862, -1379356),
            intArrayOf(-12115374, -1742532, -9639, -3114),
        )
        /**
         * Lens centres are in face model space, with the pose centre at the origin and positive y
         * mapping toward larger image y at roll 0. For kind 2 lenses the amounts are shifts in
         * model units rather than scale factors.
         */
        private val warps = mapOf(
            "warp_big_eyes" to listOf(Lens(-200f, 0f, 200f, 180f, .55f), Lens(200f, 0f, 200f, 180f, .55f)),
            "warp_tiny_eyes" to listOf(Lens(-200f, 0f, 190f, 160f, -.65f), Lens(200f, 0f, 190f, 160f, -.65f)),
            "warp_big_nose" to listOf(Lens(0f, 180f, 230f, 270f, .72f)),
            "warp_tiny_nose" to listOf(Lens(0f, 180f, 210f, 250f, -.75f)),
            "warp_wide_smile" to listOf(Lens(0f, 330f, 410f, 220f, .70f, .05f)),
            "warp_small_mouth" to listOf(Lens(0f, 330f, 340f, 240f, -.65f, -.55f)),
            "warp_big_mouth" to listOf(Lens(0f, 330f, 390f, 290f, .65f, .7f)),
            "warp_long_chin" to listOf(Lens(0f, 450f, 450f, 530f, -.12f, .62f)),
            "warp_wide_cheeks" to listOf(Lens(-270f, 230f, 285f, 335f, .55f, .3f), Lens(270f, 230f, 285f, 335f, .55f, .3f)),
            "warp_hollow_cheeks" to listOf(Lens(-275f, 230f, 270f, 330f, -.6f, -.22f), Lens(275f, 230f, 270f, 330f, -.6f, -.22f)),
            "warp_tall_face" to listOf(Lens(0f, 110f, 660f, 860f, -.12f, .48f)),
            "warp_wide_face" to listOf(Lens(0f, 110f, 660f, 860f, .52f, -.12f)),
            "warp_tiny_head" to listOf(Lens(0f, 80f, 680f, 880f, -.60f, -.55f)),
            "warp_big_forehead" to listOf(Lens(0f, -260f, 550f, 570f, .45f, .65f)),
            "warp_alien" to listOf(Lens(-200f, 0f, 230f, 210f, .80f, .75f), Lens(200f, 0f, 230f, 210f, .80f, .75f), Lens(0f, 270f, 260f, 350f, -.40f, -.20f)),
            "warp_chipmunk" to listOf(Lens(-260f, 260f, 310f, 350f, .75f, .55f), Lens(260f, 260f, 310f, 350f, .75f, .55f), Lens(0f, 335f, 230f, 150f, -.25f)),
            "warp_grumpy" to listOf(Lens(-200f, -20f, 250f, 210f, 0f, -65f, 2), Lens(200f, -20f, 250f, 210f, 0f, -65f, 2), Lens(0f, 350f, 360f, 220f, 0f, 65f, 2)),
            "warp_surprised" to listOf(Lens(-200f, 0f, 205f, 190f, .48f, .65f), Lens(200f, 0f, 205f, 190f, .48f, .65f), Lens(0f, 345f, 280f, 320f, .25f, .80f)),
            "warp_crooked_smile" to listOf(Lens(-210f, 335f, 260f, 230f, 0f, 80f, 2), Lens(210f, 335f, 260f, 230f, 0f, -80f, 2)),
            "warp_swirl" to listOf(Lens(0f, 100f, 660f, 860f, 1.70f, 0f, 1)),
            "warp_fisheye" to listOf(Lens(0f, 110f, 670f, 870f, .80f, .80f)),
            "warp_wave" to listOf(Lens(0f, 110f, 680f, 880f, 130f, 25f, 3)),
            "warp_jelly" to listOf(Lens(0f, 110f, 680f, 880f, .22f, .15f, 4)),
            "warp_asymmetric" to listOf(Lens(-200f, 0f, 240f, 220f, .75f), Lens(200f, 0f, 220f, 200f, -.50f), Lens(100f, 330f, 350f, 230f, 90f, -50f, 2)),
        )
        /**
         * Exposes the valid warp ids; any other id makes warp return its input unchanged.
         */
        val warpIds = warps.keys
    }
}
