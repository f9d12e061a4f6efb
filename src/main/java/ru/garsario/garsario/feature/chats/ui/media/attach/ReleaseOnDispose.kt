package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.runtime.DisposableEffectResult

// Runs [release] when the effect leaves the composition.
class ReleaseOnDispose(private val release: () -> Unit) : DisposableEffectResult {
    /**
     * Any exception thrown by release propagates out of dispose.
     */
    override fun dispose() = release()
}
