package ru.garsario.garsario.feature.chats.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.feature.chats.data.db.ChatRow

/** One chat's summary (null when the row is missing). */
class ChatSummaryFlow(
    private val upstream: Flow<ChatRow?>,
) : Flow<ChatSummary?> {
    /**
     * Every collection collects upstream anew, converting each row emission into one summary
     * emission.
     */
    override suspend fun collect(collector: FlowCollector<ChatSummary?>) {
        upstream.collect(ChatRowToSummaryCollector(collector))
    }
}
