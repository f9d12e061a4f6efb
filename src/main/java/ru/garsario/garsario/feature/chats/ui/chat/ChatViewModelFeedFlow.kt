/*
 * Pipes the gateway's feed for this chat into a collector, passing batchLimit through, until that
 * feed completes.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import ru.garsario.garsario.feature.chats.data.ChatMessage

private suspend fun ChatViewModel.emitFeed(
  collector: FlowCollector<List<ChatMessage>>,
  batchLimit: Int,
) {
  collector.emitAll(
    gw
      .feed(chatId, batchLimit),
  )
}
