package ru.garsario.garsario.feature.chats.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.chats.data.db.MessageRow

/**
 * Репозиторий сообщений беседы: строки Room — источник списка, события сокета обрабатываются в [onEvent].
 */
class MessagesRepository(
    private val socket: SocketService,
    /** Строки сообщений беседы из Room. */
    private val rows: Flow<List<MessageRow>>,
    scope: CoroutineScope,
) {
    /** Подписка на события сокета на всё время жизни [scope]. */
    init {
        // Events are handled one at a time in arrival order: the next waits until onEvent returns,
        // and collection ends only when scope is cancelled.
        scope.launch { socket.events.collect(::onEvent) }
    }

    /** Строки Room, преобразованные в модели сообщений. */
    val feed: Flow<List<ChatMessage>> = rows.map { list -> list.map { it.toModel() } }

    /** Обработка одного события сокета. */
    internal suspend fun onEvent(event: SocketEvent) {
    }
}
