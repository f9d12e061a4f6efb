package ru.garsario.garsario.feature.chats.ui.media.editor

/** One freehand stroke. */
data class StrokeOverlay(
    override val id: Long,
    val points: List<NPoint>,
    val color: Long,
    val width: Float,
) : Overlay
