/*
 * Disposable effect result for the YouTube player. On dispose it detaches the lifecycle observer,
 * then calls YouTubePlayback113.stop with this player's key.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class YouTubePlayerDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val playerKey: String,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        YouTubePlayback113.stop(playerKey)
    }
}
