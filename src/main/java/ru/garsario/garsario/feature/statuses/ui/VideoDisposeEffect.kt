/*
 * Builds the dispose result that tears down one status video player.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

@Suppress("ktlint:standard:function-naming")
internal fun VideoDisposeEffect(
    exo: ExoPlayer,
    listener: StatusVideoListener,
    playback: StatusPlayback,
    sink: ExoStatusVideoSink,
): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            // The listener goes first so no late events reach StatusVideo, and playback drops the
            // sink before release.
            exo.removeListener(listener)
            playback.onVideoDetached114(sink)
            exo.release()
        }
    }
