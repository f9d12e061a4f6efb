/*
 * Width and height are recomputed from the edges on each read and turn negative if the edges are
 * swapped; FULL covers the whole photo.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

/**
 * Прямоугольник в нормализованном пространстве [0..1] координат исходного фото.
 */
data class NRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    val width get() = right - left
    val height get() = bottom - top

    companion object {
        val FULL = NRect(0f, 0f, 1f, 1f)
    }
}
