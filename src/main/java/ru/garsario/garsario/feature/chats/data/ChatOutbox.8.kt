package ru.garsario.garsario.feature.chats.data

import androidx.room.withTransaction
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

@Singleton
class ChatOutbox(
  private val api: ChatsApi,
  private val db: AppDatabase,
  private val dao: MessagesDao,
  private val chatList: ChatListRepository,
  private val files: OutboxFiles,
  private val progress: UploadProgress,
  private val commitFence084: EpochCommitOpenHelper084?,
) : SessionHooks {
  private val forwardIds = ConcurrentHashMap<String, String>()

  /**
   * Invoking the guard calls `current`.
   */
  internal class AccountGuard(
    val owner: String?,
    val senderName: String,
    val epoch: Long,
    val commit: EpochCommitOpenHelper084.CapturedEpoch?,
    private val current: () -> Boolean,
  ) : () -> Boolean by current

  // Progress callback that re-checks the account before every emission.
  private fun reportUploadProgress(
    current: () -> Boolean,
    attachment: Attachment,
    sent: Long,
    total: Long,
  ) {
    if (current()) progress.report(attachment.url, sent, total)
  }

  suspend fun forward(
    targetChatId: String,
    source: ChatMessage,
  ): ChatMessage {
    val account = accountGuard()
    val epoch = RequestSessionEpoch(account.epoch)
    requireAccount(account)
    // The key covers session epoch, owner, target chat and source message, so retrying the same
    // forward in one session reuses its client id.
    val forwardKey = "${account.epoch}|${account.owner}|$targetChatId|${source.id}"
    var forwardId = ""
    account.mutateCurrent084 {
      forwardId =
        forwardIds.getOrPut(forwardKey) {
          "fwd_${System.nanoTime() / 1000}_${Random.nextLong(0x1_0000_0000L)}"
        }
    }
    val json =
      api.send(
        targetChatId,
        sendBody(
          text = source.text,
          attachments = source.attachments,
          repliesToId = null,
          forwardedFrom = source.forwardedFrom ?: source.senderName,
          clientId = forwardId,
        ),
        epoch,
      )
    val sent = ChatMessage.fromJson(json)
    requireAccount(account)
    // The id is dropped only after a successful send; a failed send leaves it, and the next retry
    // sends the same id.
    account.mutateCurrent084 { forwardIds.remove(forwardKey) }
    chatList.requestRefresh()
    return sent
  }

  override suspend fun wipeUserData() {
    forwardIds.clear()
    dao.clear()
    chatList.clear()
    files.clear()
  }

  override suspend fun wipeUserData(fence: SessionCleanupFence) {
    var captured: EpochCommitOpenHelper084.CapturedEpoch? = null
    // Nothing is cleared when the fence is not current; the epoch is captured inside the same
    // fence run.
    if (!fence.run { captured = commitFence084?.capture() }) return
    val clearDatabase: suspend () -> Unit = {
      db.withTransaction {
        // The fence is checked again inside the transaction, so rows stay if it stopped being
        // current after capture.
        if (fence.run {}) {
          dao.clear()
        }
      }
    }
    try {
      val capturedEpoch = captured
      if (capturedEpoch == null) {
        clearDatabase()
      } else {
        withContext(capturedEpoch) { clearDatabase() }
      }
    } catch (error: CancellationException) {
      // A cancelled clear is only rethrown while the fence is still current.
      coroutineContext.ensureActive()
      if (fence.run {}) throw error
      return
    }
    fence.run {
      forwardIds.clear()
      chatList.resetAfterCapturedDatabaseClear()
    }
    // Files are deleted on the IO dispatcher, still under the fence.
    withContext(Dispatchers.IO) { fence.run { files.clear() } }
  }

  private data class ChatResult(
    val sent: Boolean,
    val networkFailed: Boolean,
  )

  companion object
}
