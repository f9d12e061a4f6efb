/*
 * Stores each new message list in core with the selection pruned against it, then prepares recent
 * media when owner and visibility still match the recorded values.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.garsario.garsario.feature.chats.data.ChatMessage

internal class MessagesCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<List<ChatMessage>> {
    override suspend fun emit(value: List<ChatMessage>) {
        // One atomic update writes the messages and their pruned selection together.
        viewModel.core.update { it.copy(messages = value, selected = ChatFeed.prune(it.selected, value)) }
        if (
            viewModel.mediaOwner090 != null &&
            viewModel.gw.mentionOwner() == viewModel.mediaOwner090 &&
            viewModel.gw.mediaVisibility090() == viewModel.mediaVisibility090
        ) {
            // At most the first 40 messages are passed.
            viewModel.gw.prepareRecentMedia(
                messages = value.take(40),
                originalOwner = viewModel.mediaOwner090,
                originalVisibility = viewModel.mediaVisibility090
            )
        }
    }
}
