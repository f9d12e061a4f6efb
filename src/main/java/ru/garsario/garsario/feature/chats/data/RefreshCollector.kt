/*
 * Turns every Unit emitted by a flow into one suspending call to the repository's refresh.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshCollector(
    private val repository: ChatListRepository,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        repository.refresh()
    }
}
