/*
 * Turns an auth state flow into a flow of user id and session epoch pairs, collecting upstream
 * through a new NewChatSessionCollector per collect call.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState

internal class NewChatSessionFlow(
    private val upstream: Flow<AuthState>,
    private val model: NewChatViewModel,
) : Flow<Pair<String?, Long>> {
    override suspend fun collect(collector: FlowCollector<Pair<String?, Long>>) {
        upstream.collect(NewChatSessionCollector(collector, model))
    }
}
