package ru.garsario.garsario.feature.chats.ui.list

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState

/**
 * Превращает поток [AuthState] в поток id текущего пользователя (`null`, если пользователя нет).
 */
internal class ChatsListUserIdFlow(
    private val source: Flow<AuthState>,
) : Flow<String?> {
    /**
     * Every AuthState is emitted, so consecutive states with the same user id produce repeated
     * values.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect { s ->
            collector.emit(s.user?.id)
        }
    }
}
