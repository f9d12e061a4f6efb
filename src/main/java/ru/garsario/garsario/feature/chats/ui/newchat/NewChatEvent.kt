package ru.garsario.garsario.feature.chats.ui.newchat

import ru.garsario.garsario.app.nav.ChatRoute

/** Разовые события экрана «Новый чат» для UI. */
sealed interface NewChatEvent {
    /** Открыть чат. */
    data class Open(val route: ChatRoute) : NewChatEvent

    /**
     * One-off text for the UI to show; unlike Open, it carries no route.
     */
    data class Message(val text: String) : NewChatEvent
}
