/*
 * Rectangle stored by its four edges, with size and center derived on each read; fromCenter
 * spreads half the size each way, so fromCenter(10, 20, 4, 6) is (8, 17, 12, 23).
 */
package ru.garsario.garsario.feature.tree.family

/**
 * Прямоугольник с координатами типа Double.
 */
data class KinRect(val left: Double, val top: Double, val right: Double, val bottom: Double) {

    val width: Double get() = right - left
    val height: Double get() = bottom - top

    val centerX: Double get() = (left + right) / 2.0
    val centerY: Double get() = (top + bottom) / 2.0

    companion object {
        fun fromCenter(cx: Double, cy: Double, width: Double, height: Double): KinRect =
            KinRect(cx - width / 2.0, cy - height / 2.0, cx + width / 2.0, cy + height / 2.0)
    }
}
