/*
 * Wraps a summary-list collector so it accepts lists of chat rows, converting every row with
 * toModel before forwarding the list.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.feature.chats.data.db.ChatRow

internal class ChatRowsToSummariesCollector(
    private val collector: FlowCollector<List<ChatSummary>>,
) : FlowCollector<List<ChatRow>> {
    override suspend fun emit(value: List<ChatRow>) {
        collector.emit(value.map { it.toModel() })
    }
}
