package ru.garsario.garsario.feature.tree.family.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * Готовит фон дерева: ужимает картинку до [MAX_WIDTH] по ширине, выпрямляет
 * по EXIF и сохраняет JPEG в кэш.
 */
object TreeBackgroundImage {

    const val MAX_WIDTH = 1600
    const val JPEG_QUALITY = 85

    /** @return временный JPEG в кэше, ужатый и уже выпрямленный по EXIF. */
    suspend fun prepare(context: Context, uri: Uri): File = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // С inJustDecodeBounds декодер заполняет только размеры и всегда возвращает null.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds); true }
            ?: throw IOException("картинка не открылась")
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IOException("это не картинка")
        }

        // Камера часто пишет фото боком и хранит это в EXIF, а не крутит пиксели:
        // без этого дерево появилось бы лежащим набок.
        val rotation = resolver.openInputStream(uri)
            ?.use { runCatching { ExifInterface(it).rotationDegrees }.getOrDefault(0) }
            ?: 0
        // For a quarter turn, width and height swap, so the limit applies to the upright width.
        val swapped = rotation == 90 || rotation == 270
        val rawWidth = if (swapped) bounds.outHeight else bounds.outWidth
        val rawHeight = if (swapped) bounds.outWidth else bounds.outHeight

        val targetW = targetSize(rawWidth, rawHeight, MAX_WIDTH).first

        // Декодим с ближайшим 2^k, а точный размер добиваем матрицей.
        val decode = BitmapFactory.Options().apply {
            // For 4000 px and a 1600 target, the sample is 2, so the decode is 2000 px wide.
            inSampleSize = sampleSize(rawWidth, targetW)
        }
        // A third stream is opened because each earlier read consumed its own stream.
        val sampled = resolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, decode) }
            ?: throw IOException("картинка не прочиталась")

        val matrix = Matrix()
        if (rotation != 0) matrix.postRotate(rotation.toFloat())
        val sampledWidth = if (swapped) sampled.height else sampled.width
        val scale = targetW.toFloat() / sampledWidth
        // Only shrinks: a small source is never enlarged. In the example above, 1600/2000 gives
        // 0.8.
        if (scale < 1f) matrix.postScale(scale, scale)

        val prepared = if (!matrix.isIdentity) {
            val turned = Bitmap.createBitmap(sampled, 0, 0, sampled.width, sampled.height, matrix, true)
            // createBitmap may return the same bitmap, which must not be recycled while still in
            // use.
            if (turned != sampled) sampled.recycle()
            turned
        } else {
            sampled
        }

        val file = File(context.cacheDir, "tree_bg_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { prepared.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        prepared.recycle()
        file
    }

    /** Размер, к которому режем фон: не шире [maxWidth] с сохранением пропорций. */
    fun targetSize(width: Int, height: Int, maxWidth: Int): Pair<Int, Int> {
        // An image that is already narrow enough keeps its size.
        if (width <= maxWidth) return width to height
        // For example, 4000x3000 with a 1600 limit gives 1600x1200. The height is never below 1.
        val scaledHeight = (height.toDouble() * maxWidth / width).roundToInt().coerceAtLeast(1)
        return maxWidth to scaledHeight
    }

    /** Наибольшая степень двойки, при которой декод всё ещё даёт не меньше [targetWidth]. */
    fun sampleSize(width: Int, targetWidth: Int): Int {
        var sample = 1
        // Stops before the decoded width would fall below the target.
        while (width / (sample * 2) >= targetWidth) sample *= 2
        return sample
    }
}
