package ru.garsario.garsario.feature.calls.screen.link

/** Размеры полосы связи и точек собеседников. */
object LinkStripSize {
    /** Минимальный размер точки. */
    const val MIN_DOT = 8f
    /** Максимальный размер точки. */
    const val MAX_DOT = 20f
    /** Доля воздуха между точками относительно размера точки. */
    const val GAP_RATIO = 0.30f

    /** Полная высота полосы — постоянна. */
    const val MAX_H = 56f
    /** Ширина полосы — постоянна. */
    const val STRIP_W = 128f
}
