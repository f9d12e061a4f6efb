/*
 * Wraps a summary collector so it accepts chat rows, mapping each row through toModel and
 * forwarding null as null.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.feature.chats.data.db.ChatRow

internal class ChatRowToSummaryCollector(
    private val collector: FlowCollector<ChatSummary?>,
) : FlowCollector<ChatRow?> {
    override suspend fun emit(value: ChatRow?) = collector.emit(value?.toModel())
}
