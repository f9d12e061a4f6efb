/*
 * Wraps an AuthState flow as a cold Flow<Account>. Each collect collects the source and forwards
 * every state through AccountMapCollector.
 */
package ru.garsario.garsario.feature.chats.ui.list

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState

class AccountFlow(private val flow: Flow<AuthState>) : Flow<Account> {
    override suspend fun collect(collector: FlowCollector<Account>) {
        flow.collect(AccountMapCollector(collector))
    }
}
