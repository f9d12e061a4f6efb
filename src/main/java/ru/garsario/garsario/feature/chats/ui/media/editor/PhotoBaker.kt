package ru.garsario.garsario.feature.chats.ui.media.editor

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.InputStream
import kotlin.math.hypot
import kotlin.math.max
import ru.garsario.garsario.feature.chats.ui.media.MediaRules

/**
 * Draws an edited photo: the photo through the edit geometry and filter, then the strokes and
 * stickers. The same drawing serves the editor's stage and the baked file, so what is sent is
 * what was seen. Plain Android canvas.
 */
internal object PhotoBaker {
    /** Bakes [edits] over the photo [open] reads into a WebP at [quality]; false when nothing was written. */
    fun bake(open: () -> InputStream?, edits: PhotoEdits, out: File, quality: PhotoQuality): Boolean =
        render(open, edits, out, quality.maxSide, quality.quality)

    /** [bake] with the long side limited to [maxSide] and WebP [quality]. */
    fun render(open: () -> InputStream?, edits: PhotoEdits, out: File, maxSide: Int, quality: Int): Boolean {
        val source = decodeUpright(open, maxSide) ?: return false
        try {
            val w = source.width
            val h = source.height
            val crop = PhotoGeometry.cropPixels(w, h, edits.geometry)
            val (outW, outH) = MediaRules.photoTargetSize(crop.width, crop.height, maxSide)
            val scale = outW / crop.width.toFloat()
            val matrix = PhotoGeometry.affine(w, h, edits.geometry, scale)
            val target = Bitmap.createBitmap(outW, max(1, outH), Bitmap.Config.ARGB_8888)
            try {
                val canvas = Canvas(target)
                drawPhoto(canvas, source, matrix, edits.filter)
                drawOverlays(canvas, edits.overlays, matrix, w, h, edits.geometry.quarterTurns, null)
                out.parentFile?.mkdirs()
                return out.outputStream().use { target.compress(webp(), quality, it) } && out.length() > 0
            } finally {
                target.recycle()
            }
        } finally {
            source.recycle()
        }
    }

    /** Draws [bitmap] through the 2x3 affine [matrix] with the colour [filter]. */
    fun drawPhoto(canvas: Canvas, bitmap: Bitmap, matrix: FloatArray, filter: PhotoFilter) {
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        filter.matrix?.let { paint.colorFilter = ColorMatrixColorFilter(it) }
        canvas.drawBitmap(bitmap, androidMatrix(matrix), paint)
    }

    /**
     * Draws the overlays (and the stroke being drawn, [live]) of a [w]x[h] source through [matrix].
     * Points are source-normalised; widths and sizes are in units of the source's shorter side.
     */
    fun drawOverlays(
        canvas: Canvas,
        overlays: List<Overlay>,
        matrix: FloatArray,
        w: Int,
        h: Int,
        quarterTurns: Int,
        live: StrokeOverlay?,
    ) {
        val unit = PhotoGeometry.minSide(w, h) * hypot(matrix[0], matrix[3])
        for (overlay in if (live != null) overlays + live else overlays) {
            when (overlay) {
                is StrokeOverlay -> drawStroke(canvas, overlay, matrix, w, h, unit)
                is StickerOverlay -> {
                    val (cx, cy) = PhotoGeometry.map(matrix, overlay.center.x * w, overlay.center.y * h)
                    val paint = stickerPaint(overlay, overlay.size * unit)
                    val metrics = paint.fontMetrics
                    canvas.save()
                    canvas.translate(cx, cy)
                    canvas.rotate(overlay.rotation + PhotoGeometry.turns(quarterTurns) * 90f)
                    canvas.drawText(overlay.text, 0f, -(metrics.ascent + metrics.descent) / 2f, paint)
                    canvas.restore()
                }
            }
        }
    }

    /** Half the width and half the height of the sticker's text drawn [sizePx] high. */
    fun stickerHalfSize(overlay: StickerOverlay, sizePx: Float): Pair<Float, Float> {
        val paint = stickerPaint(overlay, sizePx)
        val metrics = paint.fontMetrics
        return paint.measureText(overlay.text) / 2f to (metrics.descent - metrics.ascent) / 2f
    }

    /** Copies [file] into the shared Pictures folder as [name]; false when it could not be stored. */
    fun saveToGallery(context: Context, file: File, name: String): Boolean {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, mimeOf(name))
            if (Build.VERSION.SDK_INT >= 29) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/HEON")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        return try {
            resolver.openOutputStream(uri)?.use { output -> file.inputStream().use { it.copyTo(output) } } ?: error("no stream")
            if (Build.VERSION.SDK_INT >= 29) {
                resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            }
            true
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            false
        }
    }

    private fun drawStroke(canvas: Canvas, stroke: StrokeOverlay, matrix: FloatArray, w: Int, h: Int, unit: Float) {
        val points = stroke.points.map { PhotoGeometry.map(matrix, it.x * w, it.y * h) }
        if (points.isEmpty()) return
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = stroke.color.toInt()
            strokeWidth = stroke.width * unit
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        if (points.size == 1) {
            paint.style = Paint.Style.FILL
            canvas.drawCircle(points[0].first, points[0].second, paint.strokeWidth / 2f, paint)
            return
        }
        paint.style = Paint.Style.STROKE
        val path = Path().apply {
            moveTo(points[0].first, points[0].second)
            points.drop(1).forEach { (x, y) -> lineTo(x, y) }
        }
        canvas.drawPath(path, paint)
    }

    private fun stickerPaint(overlay: StickerOverlay, sizePx: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = overlay.color.toInt()
        textSize = sizePx
        textAlign = Paint.Align.CENTER
        isFakeBoldText = !overlay.emoji
    }

    private fun androidMatrix(m: FloatArray) = Matrix().apply {
        setValues(floatArrayOf(m[0], m[1], m[2], m[3], m[4], m[5], 0f, 0f, 1f))
    }

    /** The photo turned upright by its EXIF orientation, decoded no smaller than needed for [maxSide]. */
    fun decodeUpright(open: () -> InputStream?, maxSide: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (open() ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val (tw, th) = MediaRules.photoTargetSize(bounds.outWidth, bounds.outHeight, maxSide)
        val options = BitmapFactory.Options().apply {
            inSampleSize = MediaRules.sampleSizeFor(bounds.outWidth, bounds.outHeight, tw, th)
        }
        val decoded = (open() ?: return null).use { BitmapFactory.decodeStream(it, null, options) } ?: return null
        val rotation = runCatching { open()?.use { ExifInterface(it).rotationDegrees } ?: 0 }.getOrDefault(0)
        if (rotation == 0) return decoded
        val upright = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, Matrix().apply { postRotate(rotation.toFloat()) }, true)
        if (upright !== decoded) decoded.recycle()
        return upright
    }

    private fun mimeOf(name: String) = when (name.substringAfterLast('.', "").lowercase()) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> "image/jpeg"
    }

    @Suppress("DEPRECATION")
    private fun webp(): Bitmap.CompressFormat =
        if (Build.VERSION.SDK_INT >= 30) Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.WEBP
}

/** Renders a photo with its edits into a WebP file. */
internal object ImageRender {
    fun render(open: () -> InputStream?, edits: PhotoEdits, outPath: String, maxDimension: Int): Boolean =
        PhotoBaker.render(open, edits, File(outPath), maxDimension, MediaRules.PHOTO_QUALITY)
}

/** A crop in whole pixels of the rotated frame. */
data class PxRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
}
