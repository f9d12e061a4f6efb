/*
 * Forwards only the directory list of each emitted new chat state to the downstream collector.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.coroutines.flow.FlowCollector

internal class NewChatDirectoryCollector(
    private val downstream: FlowCollector<List<UserPick>>,
) : FlowCollector<NewChatUiState> {
    override suspend fun emit(value: NewChatUiState) {
        downstream.emit(value.directory)
    }
}
