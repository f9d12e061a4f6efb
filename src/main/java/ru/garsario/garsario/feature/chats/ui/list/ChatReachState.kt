/*
 * Tracks lowering of the chat list as Compose state: hold() sets holding and launches a timer that
 * sets lowered after CHAT_REACH_HOLD_MS, and release() cancels that timer. lower() and restore()
 * release first, so a pending timer cannot change lowered afterwards.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatReachState {
    var holding: Boolean by mutableStateOf(false)
        private set
    var lowered: Boolean by mutableStateOf(false)
        private set

    private var timer: Job? = null

    fun hold(scope: CoroutineScope) {
        // Repeated calls while holding or lowered start no second timer.
        if (holding || lowered) return
        holding = true
        timer = scope.launch {
            delay(CHAT_REACH_HOLD_MS)
            lowered = true
            holding = false
        }
    }

    fun release() {
        timer?.cancel()
        timer = null
        holding = false
    }

    /** Опустить список сразу, без ожидания удержания. */
    fun lower() {
        release()
        lowered = true
    }

    fun restore() {
        release()
        lowered = false
    }
}
