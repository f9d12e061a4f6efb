/*
 * Adapts an ExoPlayer to the StatusVideoSink calls used by playback.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Drives an [ExoPlayer] as the playback's [StatusVideoSink]. */
internal class ExoStatusVideoSink(
    private val exo: ExoPlayer,
) : StatusVideoSink {
    override fun play() {
        // A finished clip does not play again without rewinding, so play restarts it from zero.
        if (exo.playbackState == Player.STATE_ENDED) exo.seekTo(0)
        exo.play()
    }

    override fun pause() = exo.pause()

    override fun seekToStart() = exo.seekTo(0)
}
