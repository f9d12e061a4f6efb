/*
 * Collects socket events and keeps the peer's online status in the view model's core state up to
 * date.
 */
package ru.garsario.garsario.feature.chats.ui.info

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.feature.chats.ui.chat.ChatPresence

/** Применяет `presence:update` к онлайн-статусу собеседника на экране. */
private class PeerPresenceCollector(
    private val peer: String,
    private val viewModel: ChatInfoViewModel,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(event: SocketEvent) {
        // Every other event name is ignored.
        if (event.name != "presence:update") return
        // ChatPresence merges the event data for this peer into the presence currently held in
        // core.
        val merged = ChatPresence.applyEvent(event.data, peer, viewModel.core.value.presence)
        // A null merge leaves the state as it is.
        if (merged != null) viewModel.core.update { it.copy(presence = merged) }
    }
}
