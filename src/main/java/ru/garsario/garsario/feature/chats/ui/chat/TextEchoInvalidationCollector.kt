/*
 * Adapts a Unit collector so it receives one Unit for each user value, including null, and
 * discards the value itself.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.UserModel

internal class TextEchoInvalidationCollector(
    private val downstream: FlowCollector<Unit>,
) : FlowCollector<UserModel?> {
    override suspend fun emit(value: UserModel?) {
        downstream.emit(Unit)
    }
}
