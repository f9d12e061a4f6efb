package ru.garsario.garsario.feature.feed.data

/** Картинка из media: строка-URL или {url,kind,width,height}. */
data class PostPhoto(
    val url: String,
    val width: Int? = null,
    val height: Int? = null,
) {
    /** Отношение w/h, зажатое в 0.5..2.5; null, если размеры неизвестны или не положительны. */
    val aspectRatio: Float? get() {
        val w = width
        val h = height
        if (w == null || h == null || w <= 0 || h <= 0) return null
        // 4000×1000 gives 4.0, clamped to 2.5; 100×400 gives 0.25, raised to 0.5.
        return (w.toFloat() / h).coerceIn(0.5f, 2.5f)
    }
}
