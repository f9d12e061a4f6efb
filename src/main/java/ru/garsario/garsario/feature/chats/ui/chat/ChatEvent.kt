/*
 * Sealed hierarchy of four event kinds, so a `when` over ChatEvent is exhaustive without else.
 */
package ru.garsario.garsario.feature.chats.ui.chat

/** One-shot events the screen exposes. */
sealed interface ChatEvent {
    data class Snack(val text: String) : ChatEvent
    /**
     * The route is untyped, so the receiver must check its type itself.
     */
    data class Open(val route: Any) : ChatEvent
    data class ScrollToMessage(val messageId: String) : ChatEvent
    data object FocusInput : ChatEvent
}
