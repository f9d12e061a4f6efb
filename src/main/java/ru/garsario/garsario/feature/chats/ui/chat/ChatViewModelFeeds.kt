/*
 * Wraps each message list the flow emits in a Feed, one Feed per emission, in order.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.garsario.garsario.feature.chats.data.ChatMessage

private fun Flow<List<ChatMessage>>.toFeeds(): Flow<ChatViewModel.Feed> =
  map { ChatViewModel.Feed(messages = it) }
