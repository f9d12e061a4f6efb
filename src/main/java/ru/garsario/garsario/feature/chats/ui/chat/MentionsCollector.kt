/*
 * Ignores the emitted user and, on every emission, has the view model's mentions resynchronize
 * their owner.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.UserModel

internal class MentionsCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<UserModel> {
    override suspend fun emit(value: UserModel) {
        viewModel.mentions.synchronizeOwner()
    }
}
