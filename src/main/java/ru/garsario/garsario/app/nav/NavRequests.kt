package ru.garsario.garsario.app.nav

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Шина навигационных запросов извне.
 * Отправитель публикует назначение, подписчик собирает запросы и выполняет навигацию.
 * Channel с буфером на 16 запросов: при переполнении trySend запрос отбрасывается.
 */
@Singleton
class NavRequests @Inject constructor() {
    private val channel = Channel<Any>(16)
    /**
     * Each request reaches only one collector; requests sent while nothing collects wait in the
     * buffer.
     */
    val requests: Flow<Any> = channel.receiveAsFlow()

    fun open(route: Any) {
        // Never suspends, so callable outside coroutines; the result is ignored.
        channel.trySend(route)
    }
}
