/*
 * Exposes a flow of chat-row lists as a flow of summary lists: each collect subscribes upstream
 * and converts every emission through ChatRowsToSummariesCollector.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.feature.chats.data.db.ChatRow

class ChatSummariesFlow(
    private val upstream: Flow<List<ChatRow>>,
) : Flow<List<ChatSummary>> {
    override suspend fun collect(collector: FlowCollector<List<ChatSummary>>) {
        upstream.collect(ChatRowsToSummariesCollector(collector))
    }
}
