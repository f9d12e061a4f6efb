/*
 * Turns an upstream state flow into a flow of directory lists; each collect call collects upstream
 * anew through NewChatDirectoryCollector.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NewChatDirectoryFlow(
    private val upstream: Flow<NewChatUiState>,
) : Flow<List<UserPick>> {
    override suspend fun collect(collector: FlowCollector<List<UserPick>>) {
        upstream.collect(NewChatDirectoryCollector(collector))
    }
}
