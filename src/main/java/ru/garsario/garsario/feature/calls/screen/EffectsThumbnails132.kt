/*
 * Renders and caches preview thumbnails for call effects. A 96x96 demo portrait is painted onto a
 * bitmap, then the effect's own layer code (a mask overlay, a warp or a style filter) is applied
 * to it. The result is wrapped as an ImageBitmap and kept in a bounded, access-ordered cache. The
 * composable shows a cached image at once and otherwise renders it on Dispatchers.Default, showing
 * a placeholder until it arrives. The cache methods are synchronized because rendering runs on a
 * background thread while peek runs during composition.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import ru.garsario.garsario.core.calls.effects.CallEffectKind132
import ru.garsario.garsario.core.calls.effects.CallEffectsCatalog132
import ru.garsario.garsario.core.calls.effects.processing.EffectsMasks129
import ru.garsario.garsario.core.calls.effects.processing.EffectsPixels132
import ru.garsario.garsario.core.calls.effects.processing.FacePose129

/** LRU cache of rendered 132px effect thumbnails. */
class EffectsThumbnails132(private val capacity: Int = 36) {
    init {
        // Any capacity outside 24..48, for example 20, throws IllegalArgumentException at
        // construction.
        require(capacity in 24..48)
    }

    /**
     * The third constructor argument `true` makes iteration follow access order, so
     * removeEldestEntry drops the least recently used entry. With the default of 36, inserting a
     * 37th distinct id evicts the thumbnail read longest ago.
     */
    private val images = object : LinkedHashMap<String, ImageBitmap>(capacity, 0.75f, true) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, ImageBitmap>,
        ): Boolean = size > capacity
    }

    /**
     * peek never renders, but a hit still counts as an access and moves the entry to the most
     * recent end.
     */
    @Synchronized
    fun peek(id: String): ImageBitmap? = images[id]

    /**
     * The render runs while the lock is held, so two threads asking for the same id render it only
     * once. Any other caller waits until that render finishes.
     */
    @Synchronized
    fun image(id: String): ImageBitmap =
        images.getOrPut(id) { renderEffectThumbnail132(id).asImageBitmap() }
}

// Preview tiles: masks and pixel effects reuse their layer implementations against one demo portrait.
@Composable
internal fun EffectThumbnail132(id: String, thumbnails: EffectsThumbnails132) {
    // The initial value is the cached bitmap, or null on a miss. Keying on id and thumbnails
    // restarts the producer whenever either one changes.
    val image by produceState(thumbnails.peek(id), id, thumbnails) {
        value = withContext(Dispatchers.Default) {
            // Skips the render if the producer was cancelled before the dispatcher ran it.
            ensureActive()
            thumbnails.image(id)
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainerHighest),
        contentAlignment = Alignment.Center,
    ) {
        // A null image means the render has not finished, so the ellipsis placeholder is shown
        // instead.
        image?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
            ?: Text("…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
    }
}

// Rendered at a fixed 96x96 and scaled to fit the tile.
internal fun renderEffectThumbnail132(id: String): Bitmap {
    // The pose coordinates and the portrait geometry below are laid out for this 96-pixel side.
    val side = 96
    val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawDemoPortrait132(canvas)
    // "none" returns the bare portrait.
    if (id == "none") return bitmap
    val effect = CallEffectsCatalog132.byId[id]
    val pose = FacePose129(centerX = 48f, centerY = 53f, size = 44f, roll = 0f, 1)
    // An id missing from the catalog falls through to Overlay, and it draws nothing unless
    // EffectsMasks129 knows the id. In that case the plain portrait is returned.
    when (effect?.kind ?: CallEffectKind132.Overlay) {
        CallEffectKind132.Overlay -> if (id in EffectsMasks129.ids)
            // Every call passes the same fixed timestamp, so time-dependent effects are always
            // sampled at one moment.
            EffectsMasks129().draw(canvas, id, pose, timestampNs = 1_250_000_000L)
        CallEffectKind132.Warp, CallEffectKind132.Style -> {
            // Pixels are copied out as row-major ARGB ints with a stride of side, processed, and
            // written back in place.
            val input = IntArray(side * side)
            bitmap.getPixels(input, 0, side, 0, 0, side, side)
            val warp = EffectsPixels132()
            // This branch covers only Warp and Style, so every kind other than Warp goes through
            // style.
            val output = if (effect?.kind == CallEffectKind132.Warp)
                warp.warp(input, side, side, id, listOf(pose), timestampNs = 1_250_000_000L)
            else warp.style(input, side, side, id, timestampNs = 1_250_000_000L)
            bitmap.setPixels(output, 0, side, 0, 0, side, side)
        }
    }
    return bitmap
}

/**
 * Shapes are painted back to front on one shared Paint. Each gradient fill sets the shader back to
 * null afterwards, because a set shader overrides paint.color for the solid fills that follow.
 */
private fun drawDemoPortrait132(canvas: Canvas) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    val hair = 0xFF252839.toInt()
    val skin = 0xFFEBB189.toInt()
    paint.shader = LinearGradient(0f, 0f, 96f, 96f, 0xFF273F53.toInt(), 0xFF6C5E7E.toInt(), Shader.TileMode.CLAMP)
    canvas.drawPaint(paint)
    paint.shader = null
    paint.color = 0xFF85B2B5.toInt(); canvas.drawRoundRect(7f, 8f, 27f, 63f, 5f, 5f, paint)
    paint.drawLine(canvas, 17f, 8f, 17f, 63f, 0xFF457087.toInt(), 2f)
    paint.drawLine(canvas, 7f, 33f, 27f, 33f, 0xFF457087.toInt(), 2f)
    paint.drawOval(canvas, 74f, 44f, 89f, 70f, 0xFF6C9E75.toInt()); paint.drawOval(canvas, 69f, 54f, 81f, 77f, 0xFF508570.toInt())
    paint.color = 0xFFE1AC7C.toInt(); canvas.drawRoundRect(73f, 71f, 88f, 91f, 3f, 3f, paint)
    paint.drawOval(canvas, 22f, 76f, 75f, 118f, 0xFF5BBBC1.toInt())
    paint.color = skin; canvas.drawRoundRect(41f, 69f, 55f, 87f, 6f, 6f, paint)
    paint.drawOval(canvas, 25f, 31f, 71f, 84f, hair)
    paint.drawOval(canvas, 26f, 50f, 35f, 63f, skin); paint.drawOval(canvas, 61f, 50f, 70f, 63f, skin)
    paint.shader = LinearGradient(30f, 32f, 65f, 79f, 0xFFFFD6A9.toInt(), skin, Shader.TileMode.CLAMP)
    canvas.drawOval(29f, 32f, 67f, 81f, paint); paint.shader = null
    paint.color = hair
    canvas.drawPath(Path().apply {
        moveTo(28f, 54f)
        cubicTo(20f, 26f, 37f, 22f, 54f, 28f)
        cubicTo(67f, 26f, 74f, 40f, 66f, 54f)
        lineTo(61f, 40f); cubicTo(49f, 44f, 40f, 34f, 35f, 43f); close()
    }, paint)
    paint.drawLine(canvas, 35f, 48f, 43f, 47f, hair, 1.8f); paint.drawLine(canvas, 53f, 47f, 61f, 48f, hair, 1.8f)
    paint.drawOval(canvas, 35f, 50f, 43.4f, 56.5f, 0xFFFFF9E8.toInt()); paint.drawOval(canvas, 52.6f, 50f, 61f, 56.5f, 0xFFFFF9E8.toInt())
    paint.drawOval(canvas, 37.5f, 50.3f, 41.5f, 56f, hair); paint.drawOval(canvas, 54.5f, 50.3f, 58.5f, 56f, hair)
    paint.drawOval(canvas, 38f, 51f, 39.4f, 52.5f, Color.WHITE); paint.drawOval(canvas, 55f, 51f, 56.4f, 52.5f, Color.WHITE)
    paint.drawLine(canvas, 48f, 55f, 46f, 63f, 0xFFC17B65.toInt(), 1.4f); paint.drawLine(canvas, 46f, 63f, 50f, 63f, 0xFFC17B65.toInt(), 1.4f)
    paint.color = 0xFF85434A.toInt()
    canvas.drawPath(Path().apply { moveTo(40f, 68f); quadTo(48f, 73f, 56f, 68f); quadTo(48f, 80f, 40f, 68f) }, paint)
    paint.drawLine(canvas, 44f, 70f, 52f, 70f, 0xFFFFF2D8.toInt(), 1.6f)
    paint.drawLine(canvas, 39f, 84f, 48f, 90f, 0xFFC5F4E3.toInt(), 2f); paint.drawLine(canvas, 57f, 84f, 48f, 90f, 0xFFC5F4E3.toInt(), 2f)
}

/**
 * Sets the color on the shared paint before drawing, so it leaves that color behind for later
 * draws.
 */
private fun Paint.drawOval(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float, color: Int) {
    this.color = color; canvas.drawOval(left, top, right, bottom, this)
}

/**
 * Also leaves the stroke width on the shared paint. Canvas.drawLine strokes the line whatever the
 * paint's style is.
 */
private fun Paint.drawLine(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, color: Int, width: Float) {
    this.color = color; this.strokeWidth = width; canvas.drawLine(x1, y1, x2, y2, this)
}
