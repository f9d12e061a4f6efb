/*
 * Serves as a Compose DisposableEffect result that detaches a lifecycle observer when the effect
 * leaves composition.
 */
package ru.garsario.garsario.feature.statuses.ui.record

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removes the same observer instance that was registered, so the owner stops delivering events
     * after disposal.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
