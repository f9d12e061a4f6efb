/*
 * Maps a flow of nullable users to their ids by collecting through UserIdCollector.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.UserModel

internal class UserIdFlow(
    private val flow: Flow<UserModel?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Null users arrive downstream as null ids, not as skipped emissions.
        flow.collect(UserIdCollector<UserModel?>(collector))
    }
}
