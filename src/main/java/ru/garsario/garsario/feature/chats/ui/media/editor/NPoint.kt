/*
 * Points are added and subtracted one coordinate at a time, and the results are not clamped, so
 * they may leave 0..1.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

/**
 * Точка/смещение в нормализованном пространстве [0..1].
 */
data class NPoint(val x: Float, val y: Float) {
    operator fun plus(o: NPoint) = NPoint(x + o.x, y + o.y)
    operator fun minus(o: NPoint) = NPoint(x - o.x, y - o.y)
}
