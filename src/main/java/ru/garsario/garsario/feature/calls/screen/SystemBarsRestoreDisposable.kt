/*
 * When disposed, writes the light-appearance flags given at construction back to the status and
 * navigation bars through the insets controller.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

private class SystemBarsRestoreDisposable(
    private val controller: WindowInsetsControllerCompat,
    private val lightStatus: Boolean,
    private val lightNav: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        controller.isAppearanceLightStatusBars = lightStatus
        controller.isAppearanceLightNavigationBars = lightNav
    }
}
