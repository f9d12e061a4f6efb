/*
 * Maps a MicState snapshot to one of four user-facing statuses, each with a message and an alarm
 * flag that marks the two cases where the user cannot be heard.
 */
package ru.garsario.garsario.ui.mic

import ru.garsario.garsario.core.calls.mic.MicState

/** Текст и признак тревоги для текущего состояния микрофона. */
enum class MicStatus(val text: String, val alarm: Boolean) {
    Silenced(
        "Микрофон занят другим приложением — вас сейчас не слышно.",
        alarm = true,
    ),
    PhoneCall(
        "Идёт разговор по обычному телефону — микрофон у него.",
        alarm = true,
    ),
    Recording(
        "Микрофон работает. Посторонних помех нет.",
        alarm = false,
    ),
    Free(
        "Микрофон сейчас свободен.",
        alarm = false,
    );

    companion object {
        /**
         * Branch order sets priority: a state that is both silenced and in a phone call yields
         * Silenced, and Free results only when none of the three flags is set.
         */
        fun of(state: MicState): MicStatus = when {
            state.silenced -> Silenced
            state.inPhoneCall -> PhoneCall
            state.recording -> Recording
            else -> Free
        }
    }
}
