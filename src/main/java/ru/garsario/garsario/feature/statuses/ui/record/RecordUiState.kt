/*
 * Holds the record screen's state as one immutable value, so a changed state is built with copy().
 * The defaults describe a screen still initializing, with zero elapsed time, no error, no preview
 * path and a preview aspect of 0f.
 */
package ru.garsario.garsario.feature.statuses.ui.record

data class RecordUiState(
    val initializing: Boolean = true,
    val cameraReady118: Boolean = false,
    val recording: Boolean = false,
    val elapsedMs: Long = 0,
    val error: String? = null,
    val permissionBlocked: Boolean = false,
    val canSwitch: Boolean = false,
    val previewPath: String? = null,
    val previewReady: Boolean = false,
    val previewAspect: Float = 0f,
    val askSettings: Boolean = false,
    val askPending: String? = null,
    val askAbort: Boolean = false,
)
