package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.DisposableEffectResult

import ru.garsario.garsario.ui.wallpaper.AutumnScene

/** Сброс вьюпорта сообщений у сцены обоев при dispose. */
internal class AutumnSceneViewportReset(private val autumnScene: AutumnScene?) : DisposableEffectResult {
    override fun dispose() {
        // A missing scene skips the call; otherwise null is passed as the viewport.
        autumnScene?.messageViewport = null
    }
}
