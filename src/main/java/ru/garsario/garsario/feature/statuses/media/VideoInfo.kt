/*
 * Video metadata whose display size swaps width and height for rotations not divisible by 180,
 * such as 90.
 */
package ru.garsario.garsario.feature.statuses.media

data class VideoInfo(val durationMs: Long?, val width: Int, val height: Int, val rotation: Int) {
    val displayWidth: Int get() = if (rotation % 180 != 0) height else width
    val displayHeight: Int get() = if (rotation % 180 != 0) width else height
}
