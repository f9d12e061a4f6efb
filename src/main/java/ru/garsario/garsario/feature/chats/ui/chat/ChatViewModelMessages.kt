/*
 * Unwraps each Feed back into its message list, turning a null list into an empty one.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.garsario.garsario.feature.chats.data.ChatMessage

private fun Flow<ChatViewModel.Feed>.toMessages(): Flow<List<ChatMessage>> =
  map { it.messages ?: emptyList() }
