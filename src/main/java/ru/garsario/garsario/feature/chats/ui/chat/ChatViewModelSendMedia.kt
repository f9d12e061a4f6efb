/*
 * Sends picked media through the gateway item by item; a failed item shows a snackbar and the loop
 * continues with the rest.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlin.coroutines.cancellation.CancellationException
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.OutgoingMedia

/** Enqueue each picked item separately; only the first one carries the reply. */
private suspend fun ChatViewModel.sendMediaItems(
  items: List<OutgoingMedia>,
  reply: ChatMessage?,
) {
  items.forEachIndexed { index, item ->
    runCatching {
      gw.enqueueMedia(
        chatId,
        item.attachments,
        item.text,
        if (index == 0) reply else null,
      )
    }.onFailure { e ->
      if (e is CancellationException) throw e
      // Only failures other than cancellation get here, because cancellation is rethrown above to
      // stop the coroutine.
      snack(ApiErrors.message(e))
    }
  }
}
