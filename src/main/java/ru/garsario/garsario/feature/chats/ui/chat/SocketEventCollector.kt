/*
 * Forwards each socket event to the view model's onSocketEvent, so collection waits until that
 * handler returns.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.core.realtime.SocketEvent

internal class SocketEventCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<SocketEvent> {
    override suspend fun emit(value: SocketEvent) {
        viewModel.onSocketEvent(value)
    }
}
