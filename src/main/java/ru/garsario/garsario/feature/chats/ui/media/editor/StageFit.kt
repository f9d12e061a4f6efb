package ru.garsario.garsario.feature.chats.ui.media.editor

/**
 * Результат размещения кадра на сцене: аффинная матрица кадра в координатах площадки,
 * границы кадра и обратное отображение между нормализованными координатами носителя
 * и пикселями площадки.
 */
class StageFit(
    val matrix: FloatArray,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val unit: Float,
) {
    /** Пиксель площадки → нормализованная точка исходного кадра. */
    fun toSource(x: Float, y: Float, w: Int, h: Int): NPoint {
        // The matrix maps source pixels, so the result is divided by w/h. The inversion repeats on
        // every call and throws for a zero scale.
        val (sx, sy) = PhotoGeometry.map(PhotoGeometry.invert(matrix), x, y)
        return NPoint(sx / w, sy / h)
    }

    /** Нормализованная точка носителя → пиксель площадки. */
    fun toView(p: NPoint, w: Int, h: Int): Pair<Float, Float> = PhotoGeometry.map(matrix, p.x * w, p.y * h)
}
