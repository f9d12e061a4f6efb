/*
 * Zero-argument callback that passes its stored summary to actions.onOpenChat when invoked.
 */
package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

class OpenChatAction(
    private val actions: ChatsListActions,
    private val channel: ChatSummary,
) : () -> Unit {
    override fun invoke() = actions.onOpenChat(channel)
}
