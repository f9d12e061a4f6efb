/*
 * Forwards each received user's id downstream, and emits null for a null user.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.UserModel

internal class UserIdCollector<T>(
    private val collector: FlowCollector<String?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as UserModel?)?.id)
    }
}
