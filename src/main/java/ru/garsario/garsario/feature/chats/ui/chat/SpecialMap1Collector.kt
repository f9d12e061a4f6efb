/*
 * Forwards each collected AuthState's user downstream, one emission per upstream value, null
 * included.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.feature.auth.data.AuthState
import ru.garsario.garsario.feature.auth.data.UserModel

internal class SpecialMap1Collector<T : Any>(private val unsafeFlow: FlowCollector<UserModel?>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any T other than AuthState makes this cast throw.
        val authState = value as AuthState
        val user = authState.user
        unsafeFlow.emit(user)
    }
}
