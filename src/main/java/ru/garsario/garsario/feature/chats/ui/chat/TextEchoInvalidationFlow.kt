/*
 * Maps each user emission of the source to Unit through TextEchoInvalidationCollector, and it
 * re-collects the source every time it is collected.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.UserModel

internal class TextEchoInvalidationFlow(
    private val source: Flow<UserModel?>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        source.collect(TextEchoInvalidationCollector(collector))
    }
}
