/*
 * Captures one drag snapshot: phase label, panel sizes, travel, step, speed and chosen target, if
 * any.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

data class AttachmentDragTrace121(
    val phase: String,
    val expanded: Boolean,
    val viewport: Int,
    val collapsed: Int,
    val travel: Float,
    val delta: Float,
    val velocity: Float,
    val target: AttachmentDragTarget121?,
)
