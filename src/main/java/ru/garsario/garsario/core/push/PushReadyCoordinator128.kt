/*
 * Turns push data into journaled tasks and delivers them as chat notifications. capture records a
 * task and pairs it with the session epoch, and receive schedules durable work before a foreground
 * attempt limited to 8s. resume runs the background attempt limited to 25s. Each attempt stores
 * the target message, loads its rows, waits for media, alerts once and completes the journal
 * entry, rechecking current() between steps. An attempt returns true when the task is stale or
 * done, and false when a step failed.
 */
package ru.garsario.garsario.core.push

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.feature.chats.data.ChatMessage

@Singleton
class PushReadyCoordinator128(
    private val tokens: TokenStorage,
    private val journal: PushWorkJournal128,
    private val enqueue: PushWorkEnqueuer128,
    private val target: PushTargetLoader076,
    private val db: AppDatabase,
    private val media: PushReadyMedia128,
    private val notifications: ChatNotifications,
    private val inline128: PushInline128? = null
) {
    /**
     * Injected path: the scheduler serves as the enqueuer and inline128 is always supplied here,
     * while the primary constructor lets it be null.
     */
    @Inject
    constructor(
        tokens: TokenStorage,
        journal: PushWorkJournal128,
        scheduler: PushWorkScheduler128,
        target: PushTargetLoader076,
        db: AppDatabase,
        media: PushReadyMedia128,
        notifications: ChatNotifications,
        inline128: PushInline128
    ) : this(tokens, journal, scheduler as PushWorkEnqueuer128, target, db, media, notifications, inline128)

    /**
     * The epoch is read under the same lock as the journal capture, so later journal.current
     * checks refer to the capturing session.
     */
    data class Captured(val task: PushTask128, val epoch: Long)

    /**
     * Locking on tokens makes the capture and the epoch read one step relative to resume's epoch
     * read. Returns null when chatId is missing or invalid, or when the journal declines the task.
     */
    internal fun capture(data: Map<String, String>, title: String?, body: String?): Captured? = synchronized(tokens) {
        val task = journal.capture(
            chatId = data["chatId"].pushTargetId076() ?: return null,
            messageId = data["messageId"].pushTargetId076(),
            title = title ?: "Новое сообщение",
            body = body ?: "Новое сообщение",
            data = data
        ) ?: return null
        // Without inline128, or when enrich yields null, the unenriched task is used.
        val prepared = inline128?.enrich(task, data) ?: task
        return Captured(prepared, tokens.sessionEpoch)
    }

    internal suspend fun receive(captured: Captured?) {
        captured ?: return
        if (!journal.current(captured.task, captured.epoch) || journal.completed(captured.task)) return
        // Schedule the durable work before the foreground attempt.
        enqueue.enqueue(captured.task)
        // Checked again after enqueueing because the session may have changed meanwhile.
        if (!journal.current(captured.task, captured.epoch)) return
        // The result is ignored; on timeout or failure the enqueued work remains to retry.
        withTimeoutOrNull(8_000) { attempt(captured.task, captured.epoch, background = false) }
    }

    internal suspend fun resume(task: PushTask128): Boolean {
        task.chatId.pushTargetId076() ?: return true
        // A messageId whose normalized form differs from itself is treated as settled, not
        // retried.
        if (task.messageId?.pushTargetId076() != task.messageId) return true
        val epoch = synchronized(tokens) { if (journal.current(task)) tokens.sessionEpoch else null } ?: return true
        // Hitting the 25s timeout yields false.
        return withTimeoutOrNull(25_000) { attempt(task, epoch, background = true) } ?: false
    }

    // Striped locks serialize attempts for tasks with the same key.
    private val locks = Array(32) { Mutex() }

    private suspend fun attempt(task: PushTask128, epoch: Long, background: Boolean): Boolean {
        // Masking the sign bit keeps the index non-negative: hashCode -5 becomes 0x7FFFFFFB, and
        // 2147483643 % 32 = 27.
        val lock = locks[(task.key.hashCode() and 0x7fff_ffff) % locks.size]
        return lock.withLock { withContext(Dispatchers.IO) {
            val started = System.nanoTime()
            var models: List<ChatMessage> = emptyList()
            fun current() = journal.current(task, epoch) && media.allowed(models)
            if (!current() || journal.completed(task)) return@withContext true
            try {
                val inlineResult = inline128?.store(task, epoch, ::current)
                // captureReady128 returns a function that is invoked at once.
                val stored = inlineResult ?: target.captureReady128(
                    task.chatId, task.messageId, ::current, preferCommitted128 = background
                )()
                if (!current() || stored == PushTargetResult076.STALE || stored == PushTargetResult076.UNAUTHENTICATED) return@withContext true
                if (stored != PushTargetResult076.STORED) return@withContext false
                // With a messageId that one row is loaded, otherwise the chat's newest message.
                val rows = task.messageId?.let { listOfNotNull(db.messages().get(it)) } ?: db.messages().newest(task.chatId, 1)
                if (rows.isEmpty()) return@withContext false
                models = rows.map { it.toModel() }
                // Foreground waits for media at most 2s and never past the 7s budget; background gets 8s.
                val elapsed = (System.nanoTime() - started) / 1_000_000
                // Example: elapsed 5500ms gives min(2000, 1500) = 1500ms; elapsed 7200ms gives 0.
                val mediaLimit = if (background) 8_000L else minOf(2_000L, (7_000L - elapsed).coerceAtLeast(0L))
                val decoded = try {
                    media.ready(models, epoch, ::current, mediaLimit)
                } catch (e: CancellationException) {
                    // ensureActive rethrows only when this coroutine itself is cancelled.
                    currentCoroutineContext().ensureActive()
                    false
                } catch (e: Exception) {
                    false
                }
                if (!current()) return@withContext true
                val alerted = try {
                    // The journal's alerted flag keeps the notification from showing twice;
                    // showMessage is handed markAlerted to record it.
                    if (!journal.alerted(task)) {
                        val message = PushMessage.ChatMessage(
                            chatId = task.chatId,
                            title = task.title,
                            body = task.body,
                            senderId = task.senderId,
                            senderName = task.senderName,
                            senderAvatarUrl = task.senderAvatarUrl,
                            chatAvatarUrl = task.chatAvatarUrl,
                            messageId = task.messageId
                        )
                        notifications.showMessage(message, ::current) { journal.markAlerted(task, epoch) }
                    }
                    journal.alerted(task)
                } catch (e: CancellationException) {
                    currentCoroutineContext().ensureActive()
                    false
                } catch (e: Exception) {
                    false
                }
                if (!current()) return@withContext true
                // Inline-stored foreground attempts stop here without the latest-capture step and
                // without completing the journal.
                if (inlineResult == PushTargetResult076.STORED && !background) return@withContext decoded && alerted
                task.messageId?.let {
                    // With a messageId, the chat's latest state must also be stored before
                    // completion.
                    if (target.captureLatest128(task.chatId, ::current)() != PushTargetResult076.STORED) return@withContext false
                }
                if (decoded && alerted) {
                    if (current()) journal.complete(task, epoch)
                    true
                } else false
            } catch (e: CancellationException) {
                // Only a cancelled coroutine rethrows; a cancelled step counts as a failed attempt.
                currentCoroutineContext().ensureActive()
                // A failed step still counts as done when the task has meanwhile gone stale.
                !current()
            } catch (e: Exception) {
                !current()
            }
        } }
    }
}
