package ru.garsario.garsario.feature.chats.ui.media.editor

/**
 * Матрица насыщенности/контраста (4×5): [s] = 1 — без изменений, 0 — ч/б; [contrast] = 1 —
 * без изменений, < 1 выцветает к серому 128. Вес яркости — ITU-R BT.709.
 */
internal fun saturation(s: Float, contrast: Float = 1f): FloatArray {
    val rw = 0.2126f
    val gw = 0.7152f
    val bw = 0.0722f
    // The three weights sum to 1, so with contrast 1 each row sums to 1 and a gray pixel stays the
    // same gray at any saturation.
    val rr = (1f - s) * rw
    val rg = (1f - s) * gw
    val rb = (1f - s) * bw
    // The offset keeps 128 fixed: with contrast 0.5, t = 64 and 128 × 0.5 + 64 = 128.
    val t = (1f - contrast) * 128f
    return floatArrayOf(
        (rr + s) * contrast, rg * contrast, rb * contrast, 0f, t,
        rr * contrast, (rg + s) * contrast, rb * contrast, 0f, t,
        rr * contrast, rg * contrast, (rb + s) * contrast, 0f, t,
        0f, 0f, 0f, 1f, 0f,
    )
}
