/*
 * Pairs each auth state's user id, or null with no user, with model.tokens.sessionEpoch read at
 * that moment, and emits the pair downstream.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState

internal class NewChatSessionCollector(
    private val downstream: FlowCollector<Pair<String?, Long>>,
    private val model: NewChatViewModel,
) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        downstream.emit(value.user?.id to model.tokens.sessionEpoch)
    }
}
