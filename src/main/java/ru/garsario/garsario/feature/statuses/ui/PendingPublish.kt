/*
 * Locally chosen media waiting to be published. Every variant exposes its file, and a video also
 * carries its size and an optional duration.
 */
package ru.garsario.garsario.feature.statuses.ui

import java.io.File

/** Локально отобранное медиа, ждущее публикации. */
internal sealed interface PendingPublish {
    val file: File
    data class Photo(override val file: File) : PendingPublish
    data class Video(override val file: File, val sizeBytes: Long, val durationMs: Long?) : PendingPublish
}
