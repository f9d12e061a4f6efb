package ru.garsario.garsario.feature.tree.formal.layout

/**
 * Платформо-независимая геометрия древа. Считается в canvas-точках.
 */
object TreeGeometry {
    /** Связь родства от середины НИЖНЕЙ грани узла fromId к середине ВЕРХНЕЙ грани узла toId. */
    fun parentPath(layout: TreeLayout, fromId: String, toId: String): List<Pt>? {
        val b = layout.bottom(fromId) ?: return null
        val t = layout.top(toId) ?: return null
        // The elbow turns halfway between the parent's bottom and the child's top. For example, a
        // bottom at y=130 and a top at y=226 give a turn at y=178.
        val midY = (b.y + t.y) / 2
        return listOf(b, Pt(b.x, midY), Pt(t.x, midY), t)
    }

    /** Брак: прямая линия меж центрами узлов пары. */
    fun spouseLine(layout: TreeLayout, fromId: String, toId: String): Pair<Pt, Pt>? {
        val a = layout.center(fromId) ?: return null
        val b = layout.center(toId) ?: return null
        return Pair(a, b)
    }

    /** Длины штриха и промежутка пунктира по умолчанию. */
    const val DASH = 7.0
    const val GAP = 5.0

    /** Разбить отрезок a→b на короткие штрихи [dash..gap] — для пунктирной линии. */
    fun dashes(a: Pt, b: Pt, dash: Double = DASH, gap: Double = GAP): List<Pair<Pt, Pt>> {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val len = Math.sqrt(dx * dx + dy * dy)
        // Coincident points give no dashes and avoid dividing by zero.
        if (len <= 0.0) return emptyList()
        val ux = dx / len
        val uy = dy / len
        val out = ArrayList<Pair<Pt, Pt>>()
        var s = 0.0
        while (s < len) {
            // The last dash is cut at the segment end. With len=20, dash=7 and gap=5 this gives
            // [0,7] and [12,19].
            val e = (s + dash).coerceIn(0.0, len)
            out.add(Pair(Pt(a.x + ux * s, a.y + uy * s), Pt(a.x + ux * e, a.y + uy * e)))
            s += dash + gap
        }
        return out
    }

    /**
     * Pan-clamp по одной оси: сдвиг t ограничивается интервалом между
     * viewport − (content+margin)·scale и margin·scale (в каком бы порядке они ни шли).
     */
    fun clampAxis(t: Float, viewport: Float, content: Float, margin: Float, scale: Float): Float {
        val a = viewport - (content + margin) * scale
        val b = margin * scale
        // When the content is smaller than the viewport, a exceeds b. The bounds are swapped
        // because coerceIn throws if min > max.
        return if (a <= b) t.coerceIn(a, b) else t.coerceIn(b, a)
    }

    const val MIN_SCALE = 0.3f
    const val MAX_SCALE = 2.5f
    const val BOUNDARY_MARGIN = 300f
}
