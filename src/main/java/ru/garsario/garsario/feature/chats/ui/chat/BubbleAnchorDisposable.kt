package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.ui.wallpaper.AutumnScene

/** Drops the bubble's anchor rect (by message id) when it leaves composition. */
private class BubbleAnchorDisposable(
    private val scene: AutumnScene?,
    private val message: ChatMessage,
) : DisposableEffectResult {
    /**
     * A null scene or null anchors skips removal; the entry is keyed by message id only.
     */
    override fun dispose() {
        scene?.anchors?.remove(message.id)
    }
}
