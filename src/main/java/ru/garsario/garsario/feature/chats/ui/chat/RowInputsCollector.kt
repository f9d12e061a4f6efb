/*
 * Turns each received Core into RowInputs from its readState, selected, hasMoreOlder and
 * loadingOlder, then forwards it.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class RowInputsCollector<T>(
    private val collector: FlowCollector<ChatViewModel.RowInputs>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not a Core throws ClassCastException here.
        val core = value as ChatViewModel.Core
        collector.emit(ChatViewModel.RowInputs(core.readState, core.selected, core.hasMoreOlder, core.loadingOlder))
    }
}
