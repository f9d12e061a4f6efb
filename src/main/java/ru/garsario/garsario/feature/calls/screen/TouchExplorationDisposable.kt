/*
 * Removes a touch exploration listener when the disposable effect that registered it leaves
 * composition.
 */
package ru.garsario.garsario.feature.calls.screen

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.DisposableEffectResult

/** Снимает слушатель Touch Exploration при уходе эффекта. */
internal class TouchExplorationDisposable(
    private val manager: AccessibilityManager?,
    private val listener: AccessibilityManager.TouchExplorationStateChangeListener,
) : DisposableEffectResult {
    /**
     * If the manager is null, disposal does nothing instead of crashing.
     */
    override fun dispose() {
        manager?.removeTouchExplorationStateChangeListener(listener)
    }
}
