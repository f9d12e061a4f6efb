/*
 * Closes the wrapped LocalGameEngine when Compose disposes the effect that returned this object.
 */
package ru.garsario.garsario.feature.chats.ui.games

import androidx.compose.runtime.DisposableEffectResult

internal class EngineDisposer(
    private val engine: LocalGameEngine,
) : DisposableEffectResult {
    override fun dispose() {
        engine.close()
    }
}
