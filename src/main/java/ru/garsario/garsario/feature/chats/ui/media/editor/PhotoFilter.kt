/*
 * Defines preset colour filters as 4×5 colour matrices, with None carrying no matrix, and gives
 * each a display title.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

/**
 * Готовые фильтры-пресеты. Матрица — 4×5 ColorMatrix (null — без фильтра).
 */
enum class PhotoFilter(val title: String, val matrix: FloatArray?) {
    None("Обычный", null),
    Vivid("Яркий", saturation(1.45f, 1.08f)),
    /**
     * Each row is R, G, B, A and offset for one output channel: red is scaled by 1.10 plus 12,
     * blue by 0.88 minus 8, and alpha is unchanged.
     */
    Warm("Тёплый", floatArrayOf(
        1.10f, 0f, 0f, 0f, 12f,
        0f, 1.02f, 0f, 0f, 4f,
        0f, 0f, 0.88f, 0f, -8f,
        0f, 0f, 0f, 1f, 0f)),
    Cool("Холодный", floatArrayOf(
        0.90f, 0f, 0f, 0f, -6f,
        0f, 1.00f, 0f, 0f, 2f,
        0f, 0f, 1.12f, 0f, 14f,
        0f, 0f, 0f, 1f, 0f)),
    /**
     * Each output channel mixes all three input colours, unlike the diagonal Warm and Cool rows.
     */
    Sepia("Сепия", floatArrayOf(
        0.393f, 0.769f, 0.189f, 0f, 0f,
        0.349f, 0.686f, 0.168f, 0f, 0f,
        0.272f, 0.534f, 0.131f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f)),
    Mono("Ч/Б", saturation(0f)),
    /**
     * Scales each colour by 0.85 and adds 30, so 0 becomes 30 and 255 drops to about 247.
     */
    Faded("Мягкий", floatArrayOf(
        0.85f, 0f, 0f, 0f, 30f,
        0f, 0.85f, 0f, 0f, 30f,
        0f, 0f, 0.85f, 0f, 30f,
        0f, 0f, 0f, 1f, 0f)),
}
