/*
 * Serves as a DisposableEffect result that unregisters the preview listener from the player the
 * state holds when disposal happens.
 */
package ru.garsario.garsario.feature.statuses.ui.record

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

class PlayerListenerDisposable(
    private val listener: PreviewPlayerListener,
    private val playerState: State<ExoPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The state is read at disposal time, and a null player means nothing is removed.
        playerState.value?.removeListener(listener)
    }
}
