package ru.garsario.garsario.feature.statuses.media

/** Математика размеров фото-превью (без Android-API). */
object ImageMath {

    /** Целевой размер: сохранить аспект, ужав ширину до [maxWidth], если исходная шире. */
    fun targetSize(width: Int, height: Int, maxWidth: Int): Pair<Int, Int> =
        if (width <= maxWidth) {
            width to height
        } else {
            // Height keeps the aspect ratio and never drops below 1. Example: 4000x3000 at
            // maxWidth 1000 gives 1000x750.
            maxWidth to Math.round(maxWidth / (width.toDouble() / height)).toInt().coerceAtLeast(1)
        }

    /** Decode-sampling: наибольшая степень двойки, при которой половина размера не меньше цели. */
    fun sampleSize(width: Int, height: Int, targetWidth: Int, targetHeight: Int): Int {
        if (width <= targetWidth && height <= targetHeight) {
            return 1
        }
        var size = 1
        // Doubles while the halved size still covers the target. Example: 4000x3000 with target
        // 1000x750 yields 4.
        while ((height / 2) / size >= targetHeight && (width / 2) / size >= targetWidth) {
            size *= 2
        }
        return size
    }
}
