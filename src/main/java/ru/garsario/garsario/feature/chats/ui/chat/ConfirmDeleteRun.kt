/*
 * Deletes the plan's deletable messages four at a time, counts failures, clears the model's
 * deleting flag on every exit path, then shows a snack chosen by the failure count.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.coroutineScope

internal class ConfirmDeleteRun(
    private val plan: DeletePlan,
    private val model: ChatViewModel,
) {
    suspend fun run() {
        var failed = 0
        try {
            for (chunk in plan.deletable.chunked(4)) {
                // coroutineScope waits for the whole chunk to finish before the next chunk starts.
                val results = coroutineScope { deleteChunk(chunk, model) }
                failed += results.count { !it }
            }
        } catch (e: Throwable) {
            // Clearing the flag before rethrowing means a failure or cancellation does not leave
            // deletion marked as running.
            model.deleting.set(false)
            throw e
        }
        model.deleting.set(false)
        val size = plan.deletable.size
        // A single successful delete needs no notice.
        val notice = when {
            // With an empty plan, size and failed are both 0, so no notice is shown; three deletes
            // with three failures give the retry message.
            failed == 0 -> if (size > 1) "Удалено сообщений: $size" else null
            failed == size -> "Удалить не получилось. Проверьте, пожалуйста, интернет и попробуйте ещё раз"
            else -> "Удалилось не всё: осталось $failed. Проверьте интернет и попробуйте ещё раз"
        }
        if (notice != null) model.snack(notice)
    }
}
