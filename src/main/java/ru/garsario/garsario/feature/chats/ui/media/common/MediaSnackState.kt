/*
 * Holds the one snack MediaSnackPopup draws as Compose state; show swaps in a new MediaSnack and
 * dismiss clears it.
 */
package ru.garsario.garsario.feature.chats.ui.media.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Состояние короткого сообщения-уведомления, которое рисует [MediaSnackPopup].
 *
 * Одновременно показывается одно уведомление: новое заменяет предыдущее.
 */
class MediaSnackState {
    internal var current by mutableStateOf<MediaSnack?>(null)
        private set

    private var seq = 0L

    fun show(text: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
        // Pre-increment gives ids 1, 2, 3 and so on, so two snacks with the same text still differ
        // by id.
        current = MediaSnack(id = ++seq, text = text, actionLabel = actionLabel, onAction = onAction)
    }

    fun dismiss() {
        current = null
    }
}
