package ru.garsario.garsario.feature.chats.ui.media.prep

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.InputStream
import ru.garsario.garsario.feature.chats.ui.media.MediaRules

/**
 * Photo preparation for sending: decode, turn upright by EXIF, scale the long side down to a limit
 * and encode as WebP. Plain Android (BitmapFactory/Bitmap). Each step opens a fresh stream.
 */
object ImagePrep {
    /** Writes the prepared photo to [out]; false when the source is no image or can't be written. */
    fun prepare(
        open: () -> InputStream,
        out: File,
        maxSide: Int = MediaRules.PHOTO_MAX_SIDE,
        quality: Int = MediaRules.PHOTO_QUALITY,
    ): Boolean {
        val (srcW, srcH) = bounds(open) ?: return false
        val rotation = runCatching { open().use { ExifInterface(it).rotationDegrees } }.getOrDefault(0)
        val (w, h) = MediaRules.photoTargetSize(srcW, srcH, maxSide)
        val options = BitmapFactory.Options().apply { inSampleSize = MediaRules.sampleSizeFor(srcW, srcH, w, h) }
        val decoded = open().use { BitmapFactory.decodeStream(it, null, options) } ?: return false
        val matrix = Matrix().apply {
            postScale(w / decoded.width.toFloat(), h / decoded.height.toFloat())
            if (rotation != 0) postRotate(rotation.toFloat())
        }
        val bitmap = if (matrix.isIdentity) decoded else {
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        }
        return try {
            out.parentFile?.mkdirs()
            out.outputStream().use { bitmap.compress(webp(), quality, it) } && out.length() > 0
        } finally {
            if (bitmap !== decoded) bitmap.recycle()
            decoded.recycle()
        }
    }

    /** [prepare] into the file at [outPath]. */
    fun synthesize(open: () -> InputStream, outPath: String, maxDim: Int, quality: Int): Boolean =
        prepare(open, File(outPath), maxDim, quality)

    /** Pixel size of the image in [file] as shown (EXIF orientation applied); null if it isn't one. */
    fun sizeOf(file: File): Pair<Int, Int>? {
        val (w, h) = bounds { file.inputStream() } ?: return null
        val orientation = runCatching {
            ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        return MediaRules.orientedSize(w, h, orientation)
    }

    private fun bounds(open: () -> InputStream): Pair<Int, Int>? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open().use { BitmapFactory.decodeStream(it, null, options) }
        return if (options.outWidth > 0 && options.outHeight > 0) options.outWidth to options.outHeight else null
    }

    @Suppress("DEPRECATION")
    private fun webp(): Bitmap.CompressFormat =
        if (Build.VERSION.SDK_INT >= 30) Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.WEBP
}
