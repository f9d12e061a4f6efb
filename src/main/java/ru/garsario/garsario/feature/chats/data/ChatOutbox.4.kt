package ru.garsario.garsario.feature.chats.data

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

@Singleton
class ChatOutbox(
  private val dao: MessagesDao,
  private val chatList: ChatListRepository,
  private val failures: OutboxFailures,
) : SessionHooks {

  /** Account snapshot for one send attempt; invoking it tells whether that account is still current. */
  class AccountGuard(
    val owner: String?,
    val senderName: String,
    val epoch: Long,
    val commit: EpochCommitOpenHelper084.CapturedEpoch?,
    private val current: () -> Boolean,
  ) : () -> Boolean {
    /**
     * Evaluated on each call, not fixed when the guard was built.
     */
    override fun invoke(): Boolean = current()
  }

  /** Per-chat locks, so that a chat's outbox is sent by one caller at a time. */
  private val chatLocks = ConcurrentHashMap<String, Mutex>()

  /**
   * Sends the chat's pending messages in order, skipping rows held by a permanent failure
   * and rows of another sender. Stops at the first network failure and then marks the rows
   * still in Sending as failed.
   */
  private suspend fun sendChat(chatId: String, current: AccountGuard): ChatResult {
    // Checked before taking the lock and again inside it, because waiting on the mutex can outlast
    // an account switch.
    requireAccount(current)
    val mutex = chatLocks.getOrPut(chatId) { Mutex() }
    val owner = current.owner
    val expectedSession = RequestSessionEpoch(current.epoch)
    return mutex.withLock {
      requireAccount(current)
      val queue = dao.pending(chatId)
      var sentAny = false
      var waitingForNetwork = false
      for (tail in queue) {
        // Rechecked per row: each send suspends, so the account may change partway through the
        // queue.
        requireAccount(current)
        // Rows held by a permanent failure and rows of another sender stay untouched.
        if (tail.status == SendStatus.Failed.key && failures.get(tail.id) != null) continue
        // Rows with an empty sender id, or all rows when owner is null, are sent whatever their
        // sender.
        if (tail.senderId.isNotEmpty() && owner != null && tail.senderId != owner) continue
        guardedTransaction084(current) { dao.setStatus(tail.id, SendStatus.Sending.key) }
        when (val outcome = trySend(tail, current, expectedSession)) {
          is Outcome.Sent -> sentAny = true
          is Outcome.LostFile -> markFailed(
            tail,
            "Файл не дождался отправки — телефон его удалил. Запишите или выберите, пожалуйста, ещё раз.",
            current,
          )
          is Outcome.Refused -> markFailed(tail, outcome.note, current)
          // Stopping here keeps later rows from going out ahead of an earlier unsent one.
          Outcome.NetworkFailed -> {
            markFailed(tail, null, current)
            waitingForNetwork = true
            break
          }
        }
      }
      if (waitingForNetwork) {
        // Rows left in Sending after the network failure are marked as failed.
        guardedTransaction084(current) {
          dao.pending(chatId)
            .filter { it.status == SendStatus.Sending.key }
            .forEach { dao.setStatus(it.id, SendStatus.Failed.key) }
        }
        // Returns before the refresh below, so this path never refreshes the chat list, even when
        // some rows were sent.
        return@withLock ChatResult(sentAny, true)
      }
      // The chat list is refreshed only when something was sent.
      if (sentAny) chatList.requestRefresh()
      ChatResult(sentAny, false)
    }
  }
}
