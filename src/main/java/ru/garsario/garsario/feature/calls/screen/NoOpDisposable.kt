/*
 * A disposable effect result whose dispose does nothing, for effects without cleanup.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
