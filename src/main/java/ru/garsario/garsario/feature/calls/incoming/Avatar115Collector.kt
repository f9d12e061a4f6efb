/*
 * Adapts a collector of avatar and peer pairs so that chat summaries can be fed to it directly.
 */
package ru.garsario.garsario.feature.calls.incoming

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.chats.data.ChatSummary

internal class Avatar115Collector(
    private val collector: FlowCollector<Pair<String?, String?>>,
) : FlowCollector<ChatSummary?> {
    override suspend fun emit(value: ChatSummary?) {
        // A null summary yields (null, null), and a chat that is not direct yields a null peer.
        collector.emit(value?.avatarUrl to value?.takeIf { it.isDirect }?.peerId)
    }
}
