package ru.garsario.garsario.feature.calls.incoming

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.chats.data.ChatSummary

/** Maps each summary to its avatar URL; null while there is no summary. */
internal class AvatarUrlFlow(
    private val upstream: Flow<ChatSummary?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(AvatarUrlCollector(collector))
    }
}

/**
 * Wraps the receiver lazily. Nothing runs until collected, and each collection of the result
 * collects the receiver again.
 */
internal fun Flow<ChatSummary?>.avatarUrlFlow(): Flow<String?> = AvatarUrlFlow(this)
