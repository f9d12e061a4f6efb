/*
 * Warms the chats in an inbox snapshot: for each chat it first prepares cached voice data, then
 * syncs the chat if it looks stale. Work runs only while the snapshot is foreground and its epoch
 * matches the current one. The epoch is checked again before each phase, so a newer epoch stops
 * pending work.
 */
package ru.garsario.garsario.feature.chats.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

/** Прогрев чатов из snapshot: ограниченная конкурентность и epoch-gate. */
internal class InboxWarmup120(
    private val currentEpoch: () -> Long?,
    private val newestAt: suspend (String) -> Long?,
    private val hasGap: (String) -> Boolean,
    private val cachedVoice123: suspend (String, Long, () -> Boolean) -> Unit = { _, _, _ -> },
    private val sync: suspend (String, Long) -> Unit,
) {
    suspend fun warm(snapshot: InboxSnapshot120) {
        val epoch = snapshot.epoch ?: return
        if (!snapshot.foreground || currentEpoch() != epoch) return
        // Each chat gets its own coroutine, but only two hold a permit at once; supervisorScope
        // keeps one chat's failure from cancelling the others and returns once all finish.
        val semaphore = Semaphore(2)
        supervisorScope {
            for (chat in snapshot.chats) {
                launch {
                    semaphore.withPermit {
                        // Голосовые чата готовятся раньше синхронизации ленты.
                        // Timeout ранней фазы не блокирует catch-up, ошибка — прерывает прогрев чата.
                        if (currentEpoch() != epoch) return@launch
                        try {
                            withTimeoutOrNull(2_000) {
                                cachedVoice123(chat.id, epoch) { currentEpoch() == epoch }
                            }
                        } catch (e: CancellationException) { currentCoroutineContext().ensureActive(); return@launch } catch (e: Exception) { return@launch }
                        try {
                            val at = newestAt(chat.id)
                            // Sync is skipped when the local newest time already reaches the
                            // snapshot's and there is no gap: local 500 against snapshot 480
                            // skips, while a null local time always syncs.
                            if (currentEpoch() != epoch || (at != null && at >= chat.at && !hasGap(chat.id))) return@launch
                            withTimeoutOrNull(8_000) { sync(chat.id, epoch) }
                        } catch (e: CancellationException) {
                            currentCoroutineContext().ensureActive()
                        } catch (e: Exception) {
                            // Ошибка одного чата не прерывает весь warm-up.
                        }
                    }
                }
            }
        }
    }
}
