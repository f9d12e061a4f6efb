/*
 * Produces background pixels matching the camera frame size: either a blur of the camera pixels or
 * an asset image scaled to cover the frame. Two caches save work. The decoded bitmap is kept while
 * the id stays the same. The cropped pixel array is kept while both the id and the size stay the
 * same. clear and close drop both.
 */
package ru.garsario.garsario.core.calls.effects.processing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.max

internal class AssetEffectsBackgrounds129(
    private val context: Context,
) : EffectsBackgrounds129 {
    private var currentId: String? = null
    private var decoded: Bitmap? = null
    private var crop: IntArray? = null
    private var cropWidth = 0
    private var cropHeight = 0

    override fun pixels(id: String, camera: IntArray, width: Int, height: Int): IntArray {
        if (id == "blur") return EffectsPixels129.blur(camera, width, height)
        // Any id other than blur must be 1 to 64 lowercase letters, digits or underscores, and
        // none is rejected. Failures throw IllegalArgumentException, and the id can never contain
        // a path separator.
        require(id != "none" && id.matches(Regex("[a-z0-9_]{1,64}")))
        if (currentId != id) {
            clear()
            val path = "call_effects129/backgrounds/$id.webp"
            // This first decode only fills in the image bounds and allocates no pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.assets.open(path).use { BitmapFactory.decodeStream(it, null, bounds) }
            require(bounds.outWidth > 0 && bounds.outHeight > 0)
            // Halve the sample size until the longer side fits within 1280 px.
            var sample = 1
            // For a 4000×3000 image: 4000 is over 1280, so try 2; 2000 is still over, so try 4;
            // 1000 fits. The sample is 4 and the image decodes at about 1000×750.
            while (max(bounds.outWidth, bounds.outHeight) / sample > 1280) sample *= 2
            val options = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            decoded = requireNotNull(
                context.assets.open(path).use { BitmapFactory.decodeStream(it, null, options) },
            )
            currentId = id
        }
        if (crop == null || cropWidth != width || cropHeight != height) {
            val source = requireNotNull(decoded)
            val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            try {
                val canvas = Canvas(output)
                canvas.drawColor(Color.rgb(25, 32, 43))
                // The larger ratio makes the image cover the whole frame, and the translate
                // centres the overflow. A 1000×750 source into 480×640 gives max(0.48, 0.853) =
                // 0.853 and shifts x by (480 − 853)/2 ≈ −186.
                val scale = max(width.toFloat() / source.width, height.toFloat() / source.height)
                canvas.translate(
                    (width - source.width * scale) / 2f,
                    (height - source.height * scale) / 2f,
                )
                canvas.scale(scale, scale)
                canvas.drawBitmap(source, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG))
                val result = IntArray(width * height)
                output.getPixels(result, 0, width, 0, 0, width, height)
                crop = result
                cropWidth = width
                cropHeight = height
            } finally {
                // The temporary bitmap is recycled even if drawing or getPixels throws; only the
                // IntArray is cached.
                output.recycle()
            }
        }
        return requireNotNull(crop)
    }

    override fun clear() {
        decoded?.recycle()
        decoded = null
        crop = null
        currentId = null
        cropWidth = 0
        cropHeight = 0
    }

    override fun close() = clear()
}
