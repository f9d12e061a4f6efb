/*
 * Stores each emitted list as the frequent field of the model's state, skipping the update
 * whenever model.current(owner) returns false.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class NewChatPickCollector(
    private val model: NewChatViewModel,
    private val owner: NewChatViewModel.Owner,
) : FlowCollector<List<UserPick>> {
    override suspend fun emit(value: List<UserPick>) {
        if (model.current(owner)) {
            model._state.update { it.copy(frequent = value) }
        }
    }
}
