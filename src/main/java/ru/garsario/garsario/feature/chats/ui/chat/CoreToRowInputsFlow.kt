/*
 * Exposes a flow of Core values as a flow of RowInputs by collecting the source through
 * RowInputsCollector.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CoreToRowInputsFlow(
    private val flow: Flow<ChatViewModel.Core>,
) : Flow<ChatViewModel.RowInputs> {
    override suspend fun collect(collector: FlowCollector<ChatViewModel.RowInputs>) {
        // Each call to collect collects the source afresh, and nothing is shared between
        // collectors.
        flow.collect(RowInputsCollector<ChatViewModel.Core>(collector))
    }
}
