package ru.garsario.garsario.feature.tree.family

import kotlin.ranges.coerceIn

/**
 * Чистая математика viewport'а графа: масштаб, сдвиг и их ограничения.
 */
class TreeViewportMath(
     val contentWidth: Double,
     val contentHeight: Double,
     val margin: Double,
     val viewWidth: Double,
     val viewHeight: Double,
     val minScale: Double = MIN_SCALE,
     val maxScale: Double = MAX_SCALE,
) {
    private val boundsWidth: Double get() = contentWidth + margin * 2

    private val boundsHeight: Double get() = contentHeight + margin * 2

    /**
     * Нижний предел масштаба считается от размеров ящика контента вместе с полями,
     * затем результат прижимается к [minScale]..[maxScale].
     */
    fun clampScale(s: Double): Double {
        val fitMin =
            if (boundsWidth > 0 && boundsHeight > 0) {
                // The smaller ratio lets the padded box fit inside the view on both axes. For a
                // 1080x1920 view and a 2200x1600 box, this is min(0.49, 1.2) = 0.49.
                minOf(viewWidth / boundsWidth, viewHeight / boundsHeight)
            } else {
                0.0
            }
        // coerceIn runs last, so maxScale wins over a larger fitMin.
        return maxOf(s, fitMin).coerceIn(minScale, maxScale)
    }

    /**
     * Как сцена ведёт себя на осях, которые уже не влезают целиком.
     *
     * По такой оси нельзя копировать простое `[view - ...; ...]`: при
     * view < h хвостовой лимит левее головы, а `coerceIn` с `min > max`
     * просто бросает исключение посреди жеста.
     *
     * Лучшее из того, что ещё видно, — центр, который здесь и отдаём.
     */
    private fun clampAxis(v: Double, scale: Double, view: Double, content: Double): Double {
        val maxT = margin * scale
        val minT = view - (content + margin) * scale
        // For example, margin 600, scale 0.3, view 1000, content 100 gives maxT 180 and minT 790,
        // so the result is 485.
        if (minT > maxT) return (minT + maxT) / 2
        return v.coerceIn(minT, maxT)
    }

    /**
     * Больше [margin] за край дерево не выкидывает по обеим осям сразу.
     */
    fun clamp(t: TreeTransform): TreeTransform {
        return t.copy(
            tx = clampAxis(t.tx, t.scale, viewWidth, contentWidth),
            ty = clampAxis(t.ty, t.scale, viewHeight, contentHeight),
        )
    }

    /** Сдвигает сцену на [dx], [dy] и прижимает результат к границам. */
    fun pan(t: TreeTransform, dx: Double, dy: Double): TreeTransform {
        return clamp(t.copy(tx = t.tx + dx, ty = t.ty + dy))
    }

    /** Точка под pinch'ем остаётся под ним. */
    fun zoom(t: TreeTransform, factor: Double, fx: Double, fy: Double): TreeTransform {
        val newScale = clampScale(t.scale * factor)
        // Ratio of the clamped scale, not the raw factor, so the focus point stays fixed even when
        // the scale hits a limit.
        val r = newScale / t.scale
        return clamp(
            TreeTransform(
                newScale,
                fx - (fx - t.tx) * r,
                fy - (fy - t.ty) * r,
            ),
        )
    }

    /** Трансформация, при которой точка ([x], [y]) сцены оказывается в центре экрана. */
    fun centeredOn(x: Double, y: Double, scale: Double = 1.0): TreeTransform {
        return TreeTransform(scale, viewWidth / 2 - x * scale, viewHeight / 2 - y * scale)
    }

    companion object {
        const val MIN_SCALE = 0.3
        const val MAX_SCALE = 2.5
        const val BOUNDARY_MARGIN = 600.0

        /**
         * Новый масштаб принимается, только если он отличается от текущего
         * больше чем на 0.02.
         */
        fun settledScale(current: Double, next: Double): Double {
            // For example, going from 1.0 to 1.01 keeps 1.0, while 1.0 to 1.03 takes 1.03.
            return if (kotlin.math.abs(next - current) > 0.02) next else current
        }
    }
}
