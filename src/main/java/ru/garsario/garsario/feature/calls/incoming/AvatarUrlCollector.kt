/*
 * Forwards only each chat summary's avatar URL to a wrapped string collector.
 */
package ru.garsario.garsario.feature.calls.incoming

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.chats.data.ChatSummary

internal class AvatarUrlCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<ChatSummary?> {
    override suspend fun emit(value: ChatSummary?) {
        // A null summary is forwarded as a null URL.
        collector.emit(value?.avatarUrl)
    }
}
