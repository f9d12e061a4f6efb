package ru.garsario.garsario.feature.chats.ui.list

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.core.realtime.SocketEvent

/**
 * Собирает realtime-события для списка чатов: `channel:*` перезагружает каталог, `chat:typing`
 * передаётся в `applyTyping`, `socket:connected` запускает обработку переподключения.
 */
internal class ChatsListEventCollector(
    private val viewModel: ChatsListViewModel,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(value: SocketEvent) {
        val e = value
        // Event names not listed here are ignored.
        when (e.name) {
            // Изменения каналов — перезагружаем каталог.
            "channel:updated", "channel:member-updated" -> viewModel.refreshDirectory()
            "chat:typing" -> listTyping(e.data, viewModel.auth.state.value.user?.id)
                ?.let { (chatId, who) -> viewModel.applyTyping(chatId, who) }
            // Сокет подключился (впервые или повторно).
            "socket:connected" -> viewModel.onReconnected()
        }
    }
}
