/*
 * Calls onChat with the stored chat each time it is invoked.
 */
package ru.garsario.garsario.ui.search

import ru.garsario.garsario.feature.chats.data.ChatSummary

internal class GlobalSearchChatClick(val onChat: (ChatSummary) -> Unit, val chat: ChatSummary) : () -> Unit {
    override fun invoke() = onChat(chat)
}
