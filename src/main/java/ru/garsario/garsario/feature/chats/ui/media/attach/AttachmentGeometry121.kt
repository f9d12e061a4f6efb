/*
 * Holds the grid column count, cell size and the panel's collapsed and expanded heights.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

data class AttachmentGeometry121(
    val columns: Int,
    val cellWidth: Int,
    val collapsedCellHeight: Int,
    val collapsedHeight: Int,
    val expandedHeight: Int,
)
