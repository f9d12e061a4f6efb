/*
 * Pushes the player's playing state and failures into Compose state that the UI reads.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

internal class VideoPlayerListener(
    private val playing: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
    }

    override fun onPlayerError(e: PlaybackException) {
        // Every PlaybackException yields this same fixed message, and the exception's details are
        // dropped.
        error.value = "Не удалось воспроизвести видео. Проверьте интернет и попробуйте ещё раз."
    }
}
