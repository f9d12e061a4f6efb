/*
 * Maps a flow of AuthState to a flow of each state's user, which may be null.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.feature.auth.data.AuthState
import ru.garsario.garsario.feature.auth.data.UserModel

private class SpecialMap1(private val flow: Flow<AuthState>) : Flow<UserModel?> {
    override suspend fun collect(collector: FlowCollector<UserModel?>) {
        // Every collect call collects the upstream flow again.
        flow.collect(SpecialMap1Collector<AuthState>(collector))
    }
}
