package ru.garsario.garsario.core.calls.engine

/** Размер кадра трансляции экрана: длинная сторона не больше [SCREEN_LONG_EDGE], пропорции сохраняются. */
fun screenOutputSize(width: Int, height: Int): Pair<Int, Int> {
    // Clamping to 1 keeps the division below defined for zero or negative sizes.
    val w = width.coerceAtLeast(1)
    val h = height.coerceAtLeast(1)
    // Never upscales. For example, 2560x1440 becomes 1280x720.
    val scale = (SCREEN_LONG_EDGE.toDouble() / maxOf(w, h)).coerceAtMost(1.0)
    return (w * scale).toInt().coerceAtLeast(1) to (h * scale).toInt().coerceAtLeast(1)
}

private const val SCREEN_LONG_EDGE = 1280
