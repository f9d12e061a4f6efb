/*
 * Wraps an already registered lifecycle observer as a Compose disposable result, so disposing the
 * effect unregisters it.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private fun LifecycleObserverDisposable(
    lifecycle: Lifecycle,
    observer: LifecycleEventObserver,
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        // Only removes the observer, so the caller must add it before returning this result.
        lifecycle.removeObserver(observer)
    }
}
