/*
 * Bridges Media3 player callbacks to Compose by writing playback status into a mutable state owned
 * by the caller.
 */
package ru.garsario.garsario.feature.statuses.ui.record

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

/**
 * Переносит состояние воспроизведения превью-плеера в Compose-состояние.
 */
class PreviewPlayerListener(private val previewPlaying: MutableState<Boolean>) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Overwrites the value on each callback, so readers see only the latest status.
        previewPlaying.value = isPlaying
    }
}
