/*
 * Result of a Compose DisposableEffect that undoes a video player's registrations and frees the
 * player once the effect leaves composition.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.exoplayer.ExoPlayer

private class VideoPlayerDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
    private val listener: VideoPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Both hooks are removed before release(), so nothing registered here fires on a released
        // player.
        lifecycle.removeObserver(observer)
        player.removeListener(listener)
        player.release()
    }
}
