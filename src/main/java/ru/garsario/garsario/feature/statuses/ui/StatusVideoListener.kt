/*
 * Copies ExoPlayer events into StatusVideo and reports the ready, ended and failed moments to
 * StatusPlayback. On readiness it passes the sink, so playback can then control the player.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

internal class StatusVideoListener(
    private val video: StatusVideo,
    private val playback: StatusPlayback,
    private val sink: ExoStatusVideoSink,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_READY ->
                if (!video.ready) {
                    video.ready = true
                    playback.onVideoReady(sink)
                }

            Player.STATE_ENDED -> playback.onVideoEnded()
            else -> Unit
        }
    }

    override fun onPlayWhenReadyChanged(
        playWhenReady: Boolean,
        reason: Int,
    ) {
        video.playWhenReady = playWhenReady
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        video.playing = isPlaying
    }

    override fun onPlayerError(error: PlaybackException) {
        video.failed = true
        video.ready = false
        playback.onMediaFailed()
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (videoSize.width > 0 && videoSize.height > 0) {
            // The pixel ratio corrects non-square pixels, so 1440x1080 at 4/3 gives about 1.78,
            // and zero sizes are skipped.
            video.aspect = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
        }
    }
}
