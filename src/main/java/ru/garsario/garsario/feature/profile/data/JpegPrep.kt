package ru.garsario.garsario.feature.profile.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

/**
 * Подготовка аватара: уменьшить и перекодировать в JPEG.
 * Чистый Android (BitmapFactory/Bitmap), без внешней image-либы.
 */
object JpegPrep {
    /**
     * Подготовить [uri] для аватара: длинная сторона не больше [maxSide], JPEG [quality],
     * запись в [target]. Возвращает [target]. Бросает [ImagePrepException] на
     * не-картинке/ошибке.
     */
    fun prepare(
        context: Context,
        uri: Uri,
        target: File,
        maxSide: Int,
        quality: Int,
    ): File {
        val resolver = context.contentResolver

        // Прочитать только размеры (без декода пикселей).
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The URI is opened three times, once each for bounds, pixels and EXIF, because
        // decodeStream consumes the stream and a content stream cannot be rewound.
        val boundsStream = resolver.openInputStream(uri)
            ?: throw ImagePrepException("файл не открылся")
        boundsStream.use { BitmapFactory.decodeStream(it, null, bounds) }
        // With inJustDecodeBounds, data that cannot be decoded leaves the sizes non-positive, so
        // this check is the "not an image" test.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw ImagePrepException("это не картинка")
        }

        // Грубое сжатие при декоде (power-of-two), чтобы не жрать память.
        val sample = sampleSize(bounds.outWidth, bounds.outHeight, maxSide)
        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, decodeOpts)
        } ?: throw ImagePrepException("картинка не читается")

        // EXIF-поворот (фото с телефона часто в landscape с тегом-поворотом).
        var rotationDeg = 0
        // Any EXIF read failure is swallowed, so the avatar is saved unrotated instead of failing.
        try {
            resolver.openInputStream(uri)?.use { stream ->
                val exif = ExifInterface(stream)
                rotationDeg = exif.rotationDegrees
            }
        } catch (_: Exception) {
            // нет EXIF — без поворота
        }

        // Ресайз до maxSide по длинной стороне + поворот.
        val size = targetSize(decoded.width, decoded.height, maxSide)
        val matrix = Matrix().apply {
            // Scale is applied before rotation, so size is in unrotated axes. A 90 or 270 degree
            // tag swaps width and height in the output.
            postScale(
                size.first / decoded.width.toFloat(),
                size.second / decoded.height.toFloat(),
            )
            if (rotationDeg != 0) postRotate(rotationDeg.toFloat())
        }
        // No resize and no rotation gives an identity matrix, so decoded itself is compressed. The
        // check on out below avoids recycling it twice.
        val out = if (matrix.isIdentity) decoded else {
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        }

        try {
            target.parentFile?.mkdirs()
            FileOutputStream(target).use { fos ->
                val ok = out.compress(Bitmap.CompressFormat.JPEG, quality, fos)
                if (!ok) throw ImagePrepException("картинка не сохранилась")
            }
        } finally {
            if (out !== decoded) out.recycle()
            decoded.recycle()
        }
        return target
    }

    /** Power-of-two subsample так, чтобы длинная сторона не была в разы больше [maxSide]. */
    fun sampleSize(width: Int, height: Int, maxSide: Int): Int {
        var s = 1
        val long = maxOf(width, height)
        // Example: long side 4000, maxSide 512. s goes 2, then 4, and stops at 4000/8=500, so the
        // decoded side is 1000 and never below maxSide.
        while (long / (s * 2) >= maxSide) s *= 2
        return s
    }

    /** Целевые размеры: длинная сторона ≤ [maxSide], пропорции сохранены. */
    fun targetSize(width: Int, height: Int, maxSide: Int): Pair<Int, Int> {
        val long = maxOf(width, height)
        if (long <= maxSide) return width to height
        val ratio = maxSide.toDouble() / long
        // Example: 3000×1000 with maxSide 512 gives ratio ≈0.1707 and a size of 512×171.
        // coerceAtLeast keeps a very thin image at least 1 px.
        val w = (width * ratio).roundToInt().coerceAtLeast(1)
        val h = (height * ratio).roundToInt().coerceAtLeast(1)
        return w to h
    }
}
