package ru.garsario.garsario.feature.chats.data

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.feature.chats.data.db.MessageRow
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

@Singleton
class ChatOutbox @Inject constructor(
    private val dao: MessagesDao,
    private val chatList: ChatListRepository,
    private val files: OutboxFiles,
    private val progress: UploadProgress,
    private val failures: OutboxFailures,
    private val auth: dagger.Lazy<AuthRepository>,
    private val scope: CoroutineScope,
) : SessionHooks {

    @Volatile
    private var lastDrainAt: Long = 0L
    private val draining = AtomicBoolean(false)

    /** Снимок аккаунта (owner + epoch), для которого выполняется операция; invoke() сообщает, актуален ли он. */
    internal class AccountGuard(
        val owner: String?,
        val senderName: String,
        val epoch: Long,
        val commit: EpochCommitOpenHelper084.CapturedEpoch?,
        private val current: () -> Boolean,
    ) : () -> Boolean {
        override fun invoke(): Boolean = current()
    }

    /** Вручную повторить отправку pending-сообщений чата. */
    fun retry(chatId: String) {
        // The guard is captured before launch, so the coroutine acts for the account that was
        // current when retry was called.
        val guard = accountGuard()
        scope.launch {
            requireAccount(guard)
            val rows = dao.pending(chatId)
            mutateCurrent084(guard) { rows.forEach { failures.set(it.id, null) } }
            sendChat(chatId, guard)
        }
    }

    /**
     * Удаляет ещё не отправленное сообщение текущего аккаунта, а затем его
     * локальные attachment-состояния и копии файлов.
     */
    suspend fun dropPending(messageId: String) {
        val guard = accountGuard()
        requireAccount(guard)
        var dropped: MessageRow? = null
        // Удаляется только pending-строка без отправителя или принадлежащая текущему owner.
        guardedTransaction084(guard) {
            val row = dao.get(messageId)
            if (row != null && row.pending && (row.senderId.isEmpty() || row.senderId == guard.owner)) {
                dao.delete(messageId)
                dropped = row
            }
        }
        // Nothing was deleted, so no failures, files or progress are touched.
        val row = dropped ?: return
        mutateCurrent084(guard) {
            failures.set(messageId, null)
            val mine = row.toModel().attachments
            mine.mapNotNull { it.localPath }.forEach(files::drop)
            mine.forEach { progress.clear(it.url) }
        }
    }

    /**
     * Отменяет подготовленное сообщение, если оно принадлежит текущему owner и epoch.
     * Собственные копии файлов удаляются, только когда строки сообщения больше нет.
     */
    suspend fun dropPrepared124(reserved: TextAdmission124) {
        val guard = accountGuard()
        requireAccount(guard)
        if (guard.owner != reserved.message.senderId) {
            throw CancellationException("stale_media_drop124")
        }
        // A missing epoch is treated as stale, the same as a different owner or epoch.
        val epoch = reserved.epoch ?: throw CancellationException("stale_media_drop124")
        if (guard.epoch != epoch) throw CancellationException("stale_media_drop124")
        dropPending(reserved.message.id)
        // The account is checked again because dropPending suspends and the account may change
        // meanwhile.
        requireAccount(guard)
        // If the row still exists, for example because it was not pending or belonged to another
        // sender, its file copies are kept.
        if (dao.get(reserved.message.id) != null) return
        mutateCurrent084(guard) {
            reserved.ownedCopyPaths().forEach(files::drop)
            reserved.forgetStash()
        }
    }

    /** Повторить отправку pending по всем диалогам. */
    suspend fun drain() {
        if (auth.get().state.value.status != AuthStatus.Authenticated) return
        drain(accountGuard())
    }

    private suspend fun drain(current: AccountGuard) {
        requireAccount(current)
        val now = System.currentTimeMillis()
        // Не чаще одного прохода в 5 секунд.
        if (now - lastDrainAt < 5000L) return
        // Only one pass runs at a time. The timestamp is recorded only by the caller that wins
        // this flag, so a rejected caller does not push the throttle forward.
        if (!draining.compareAndSet(false, true)) return
        lastDrainAt = now
        var sent = false
        var networkFailure = false
        try {
            dao.chatsWithPending().forEach { chatId ->
                val result = sendChat(chatId, current)
                if (result.sent) sent = true
                if (result.networkFailed) networkFailure = true
            }
            // The flag is released before the throttle is adjusted. Any path that leaves it set
            // would make every later drain return at the compareAndSet.
            draining.set(false)
            // После сетевой ошибки следующая попытка не ждёт throttle.
            if (networkFailure) lastDrainAt = 0L
        } catch (e: CancellationException) {
            draining.set(false)
            // After cancellation the throttle is cleared, so the next drain call is not held back
            // by the 5-second window.
            lastDrainAt = 0L
            throw e
        } catch (_: Exception) {
            // Непредвиденный сбой не пробрасываем, throttle очищаем.
            draining.set(false)
            lastDrainAt = 0L
        } catch (e: Throwable) {
            // Для Error восстанавливаем флаг; throttle снимаем только после сетевой ошибки.
            draining.set(false)
            // For an Error the 5-second window stays in force unless a network failure was already
            // seen.
            if (networkFailure) lastDrainAt = 0L
            throw e
        }
        // Обновить список чатов, если хоть что-то отправилось.
        if (sent) chatList.requestRefresh()
    }

}
