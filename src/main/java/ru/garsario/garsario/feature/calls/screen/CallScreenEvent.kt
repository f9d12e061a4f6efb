package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.app.nav.ChatRoute

/** Одноразовые события call-экрана. */
sealed interface CallScreenEvent {
    /**
     * No payload, so a single shared instance serves every close.
     */
    data object Close : CallScreenEvent

    /**
     * Two events with equal routes compare equal.
     */
    data class OpenChat(
        val chat: ChatRoute,
    ) : CallScreenEvent

    /** Открыть приглашение участников в комнату [roomId]. */
    data class OpenInvite(
        val roomId: String,
    ) : CallScreenEvent
}
