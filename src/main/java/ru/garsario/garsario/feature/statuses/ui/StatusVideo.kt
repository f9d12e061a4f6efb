/*
 * Holds Compose state for one ExoPlayer, so UI that reads these fields recomposes when the
 * listener updates them.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.exoplayer.ExoPlayer

/** Observable playback facts of the video, bridged from a Player.Listener. */
@Suppress("ConstructorParameterNaming")
class StatusVideo(
    val player: ExoPlayer,
) {
    var ready by mutableStateOf(false)
    var failed by mutableStateOf(false)
    var playing by mutableStateOf(false)
    var playWhenReady by mutableStateOf(false)
    /**
     * Width-to-height ratio, which stays 0 until the listener receives a nonzero video size.
     */
    var aspect by mutableFloatStateOf(0f)
}
