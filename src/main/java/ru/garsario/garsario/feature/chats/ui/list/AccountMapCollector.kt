/*
 * Casts each emitted value to AuthState and forwards an Account downstream. A missing user gives a
 * null id and isAdmin false.
 */
package ru.garsario.garsario.feature.chats.ui.list

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState

class AccountMapCollector<T : Any>(
    private val collector: FlowCollector<Account>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val user = (value as AuthState).user
        collector.emit(Account(id = user?.id, isAdmin = user?.isAdmin == true))
    }
}
