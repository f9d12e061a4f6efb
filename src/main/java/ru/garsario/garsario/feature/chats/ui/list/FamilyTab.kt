package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

/** A family chat tab: the chat and its unread count. */
data class FamilyTab(val chat: ChatSummary, val unread: Int) {
    /**
     * A blank chat title falls back to the fixed label.
     */
    val title: String get() = chat.title.orIfBlank("Фамилия")
}
