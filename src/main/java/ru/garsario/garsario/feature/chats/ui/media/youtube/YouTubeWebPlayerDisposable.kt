/*
 * Disposable effect result for the WebView-based YouTube player. It tears the player down in a
 * fixed order when the effect leaves composition.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicBoolean

class YouTubeWebPlayerDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val alive: AtomicBoolean,
    private val web: WebView,
    private val fullCallbackDelegate: MutableState<*>,
    private val fullScreenDelegate: MutableState<*>,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // Marks the player dead before teardown, so code reading alive can tell the WebView is
        // going away.
        alive.set(false)
        // Leaves fullscreen before the WebView is destroyed.
        closeFullScreen(fullCallbackDelegate, fullScreenDelegate)
        web.stopLoading()
        web.removeJavascriptInterface("HeonYouTubeStatus")
        // Removes the status bridge, then swaps in a blank page so the video page is unloaded.
        web.loadUrl("about:blank")
        web.onPause()
        web.removeAllViews()
        // Called last, because a destroyed WebView must not be used again.
        web.destroy()
    }
}
