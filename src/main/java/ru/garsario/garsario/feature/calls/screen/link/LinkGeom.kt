package ru.garsario.garsario.feature.calls.screen.link

import kotlin.ranges.coerceIn

/**
 * Геометрия полосы — производная от числа собеседников: с ростом группы точки ужимаются,
 * а воздух между ними сокращается (см. LinkStripSize).
 */
class LinkGeom(val peers: Int) {
    val dot: Float = dotFor(peers)
    val gap: Float = gapFor(peers, dot)

    /** Высота столбика точек собеседников. */
    val column: Float get() = peers * dot + (peers - 1) * gap
    /**
     * With 0 or 1 peers the gap is 0, so the height falls back to one dot.
     */
    val height: Float get() = if (column > dot) column else dot
    /**
     * Three dots plus two equal legs fill the strip: with dot 20, leg = (128 − 60) / 2 = 34.
     */
    val leg: Float get() = (LinkStripSize.STRIP_W - 3 * dot) / 2
    val serverLeft: Float get() = dot + leg
    val peersLeft: Float get() = LinkStripSize.STRIP_W - dot

    /** Толщина ножки пропорциональна точке, с ограничением снизу и сверху. */
    val stroke: Float get() = (dot * 0.15f).coerceIn(1.2f, 3f)
    /** Кольцо вокруг ножки — тоньше линии. */
    val ring: Float get() = (dot * 0.075f).coerceIn(1f, 1.5f)

    /** Y центра i-й точки в столбике. */
    fun centerOf(i: Int): Float = (height - column) / 2 + i * (dot + gap) + dot / 2

    companion object {
        /** Размер точки: для одного собеседника — максимальный, иначе вписывается в высоту полосы. */
        fun dotFor(n: Int): Float =
            if (n <= 1) LinkStripSize.MAX_DOT
            else (LinkStripSize.MAX_H / (n * 1.3f - LinkStripSize.GAP_RATIO))
                .coerceIn(LinkStripSize.MIN_DOT, LinkStripSize.MAX_DOT)

        fun gapFor(n: Int, dot: Float): Float {
            if (n <= 1) return 0f
            val even = LinkStripSize.GAP_RATIO * dot
            // Группа не помещается по высоте — ужимаем воздух, но не меньше 1.
            val fit = (LinkStripSize.MAX_H - n * dot) / (n - 1)
            // Example: with 10 peers at dot 8, even = 2.4 and fit = (56 − 80) / 9 < 0, so the gap
            // is 1. The column can then exceed MAX_H. Since dot ≥ 8, even ≥ 2.4, so the 1..even
            // range is never empty.
            return if (fit < even) fit.coerceIn(1f, even) else even
        }
    }
}
