package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.chats.data.ChatSummary
import kotlin.coroutines.cancellation.CancellationException

/** Mark the picked summaries read; stop at the first failure and surface it. */
private suspend fun ChatsListViewModel.runMarkReadSelected(picked: List<ChatSummary>) {
  try {
    // Sequential: ids before a failure stay read; later ids are never tried.
    picked.forEach { chats.markRead(it.id) }
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    _messages.trySend(ApiErrors.message(e))
  }
}
