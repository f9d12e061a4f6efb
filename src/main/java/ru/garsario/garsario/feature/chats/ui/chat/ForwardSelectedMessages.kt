/*
 * Forwards selected messages one at a time, counting failures instead of stopping, then exits
 * selection and reports the count in a snackbar.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.CancellationException
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatSummary

internal suspend fun forwardSelectedMessages(
    items: List<ChatMessage>,
    model: ChatViewModel,
    target: ChatSummary,
) {
    var failed = 0
    for (item in items) {
        try {
            model.gw.forward(target.id, item)
        } catch (cause: CancellationException) {
            // Cancellation is rethrown, not counted as a failure, so the loop stops.
            throw cause
        } catch (_: Exception) {
            failed++
        }
    }
    model.exitSelection()
    model.snack(
        if (failed == 0) "Переслано (${items.size}): ${target.title ?: "чат"}"
        else "Переслано частично, не ушло: $failed"
    )
}
