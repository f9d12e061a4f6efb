package ru.garsario.garsario.feature.calls.incoming

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.chats.data.ChatSummary

/** Maps each summary to its avatar URL and, for direct chats only, the peer id. */
internal class Avatar115Flow(
    private val upstream: Flow<ChatSummary?>,
) : Flow<Pair<String?, String?>> {
    /**
     * Each collect starts a fresh upstream collection. Nothing is cached or shared between
     * collectors, and every summary is forwarded, duplicates included.
     */
    override suspend fun collect(collector: FlowCollector<Pair<String?, String?>>) {
        upstream.collect(Avatar115Collector(collector))
    }
}

/** Like [avatarUrlFlow] but also carries the direct peer id. */
internal fun Flow<ChatSummary?>.avatarUrl115Flow(): Flow<Pair<String?, String?>> = Avatar115Flow(this)
