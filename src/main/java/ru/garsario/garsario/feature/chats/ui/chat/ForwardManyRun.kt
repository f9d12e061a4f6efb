/*
 * Forwards every item to each writable target with a distinct id, one call at a time, counting
 * sends and failures, then leaves selection mode when single is null and reports the totals.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import java.util.concurrent.CancellationException

import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatSummary

internal class ForwardManyRun(
    private val targets: List<ChatSummary>,
    private val items: List<ChatMessage>,
    private val model: ChatViewModel,
    private val single: ChatMessage?,
) {
    suspend fun run() {
        val uniqueTargets = targets.filter { !it.readOnly }.distinctBy { it.id }
        var sent = 0
        var failed = 0
        for (target in uniqueTargets) {
            for (m in items) {
                try {
                    model.gw.forward(target.id, m)
                    sent++
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failed++
                }
            }
        }
        if (single == null) model.exitSelection()
        val text =
            if (failed == 0) "Переслано: $sent" else "Переслано: $sent. Не отправлено: $failed"
        model.snack(text)
    }
}
