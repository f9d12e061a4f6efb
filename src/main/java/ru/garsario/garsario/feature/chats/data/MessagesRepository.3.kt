package ru.garsario.garsario.feature.chats.data

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import retrofit2.HttpException
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.runtime.DiagnosticBuffer
import ru.garsario.garsario.core.runtime.DiagnosticSample
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

@Singleton
class MessagesRepository(
  private val dao: MessagesDao,
  private val db: AppDatabase,
  private val syncLocks: ConcurrentHashMap<String, Mutex>,
  private val diagnostics: DiagnosticBuffer? = null,
) {

  /**
   * Проверка владельца, захваченная вместе с эпохой коммита и сессии.
   */
  private class OwnerGuard076(
    private val current: () -> Boolean,
    val commit: EpochCommitOpenHelper084.CapturedEpoch?,
    val session: RequestSessionEpoch?,
  ) : () -> Boolean {
    override fun invoke(): Boolean = current()
  }

  /**
   * Передаёт сохранённое в БД сообщение в очередь полученных медиа,
   * если эпоха сессии совпадает, а сообщение не снято очисткой чата.
   */
  suspend fun prepareStoredPushMedia128(
    chatId: String,
    messageId: String,
    expectedEpoch: Long,
    stillCurrent: () -> Boolean,
  ) {
    val current = ownerGuard076(stillCurrent)
    val currentSession = current.session
    if (currentSession == null || currentSession.value != expectedEpoch) return
    requireOwner076(current)
    val chatsDao = db.chats()
    val chatRow = chatsDao.get(chatId)
    val clearedAt = chatRow?.clearedAt
    val stored = dao.get(messageId)?.toModel() ?: return
    // Владелец перепроверяется после чтения БД.
    requireOwner076(current)
    // Сообщение чужого чата или снятое очисткой не предлагается.
    if (stored.chatId != chatId) return
    // The comparison is inclusive: with clearedAt = 1000, a message created at exactly 1000 ms is
    // dropped.
    if (clearedAt != null && stored.createdAt.toEpochMilli() <= clearedAt) return
    offerReceived090(listOf(stored), current)
  }

  /**
   * Передаёт сохранённое в БД голосовое сообщение в голосовую очередь,
   * если эпоха сессии совпадает, а сообщение не снято очисткой чата.
   */
  suspend fun prepareStoredVoice123(
    chatId: String,
    messageId: String,
    expectedEpoch: Long,
    stillCurrent: () -> Boolean,
  ) {
    val current = ownerGuard076(stillCurrent)
    val currentSession = current.session
    if (currentSession == null || currentSession.value != expectedEpoch) return
    requireOwner076(current)
    val chatsDao = db.chats()
    val chatRow = chatsDao.get(chatId)
    val clearedAt = chatRow?.clearedAt
    val stored = dao.get(messageId)?.toModel() ?: return
    // Владелец перепроверяется после чтения БД.
    requireOwner076(current)
    if (stored.chatId != chatId) return
    if (clearedAt != null && stored.createdAt.toEpochMilli() <= clearedAt) return
    offerVoice123(listOf(stored), current)
  }

  fun feed(chatId: String, limit: Int): Flow<List<ChatMessage>> =
    dao.observeNewest(chatId, limit).map { rows -> rows.mapNotNull { it.toModel() } }

  suspend fun count(chatId: String): Int = dao.count(chatId)

  suspend fun get(id: String): ChatMessage? = dao.get(id)?.toModel()

  /**
   * Синхронизирует последнюю страницу чата под per-chat lock и пишет
   * длительность и исход в диагностику.
   */
  suspend fun syncLatest(
    chatId: String,
    expectedEpoch120: Long? = null,
    stillCurrent: (() -> Boolean)? = null,
    pushPreview135: Boolean = false,
    pushSummary135: ChatSummary? = null,
  ): Boolean {
    val started = System.nanoTime()
    val sample = diagnostics?.currentOwner()
    val current = ownerGuard076(stillCurrent ?: { true })
    // Устаревшая эпоха отсекается ДО захвата per-chat lock.
    if (expectedEpoch120 != null) {
      // A stale epoch is rejected before the per-chat lock is taken, so an outdated caller never
      // waits behind a live sync. When expectedEpoch120 is null, no epoch check is made.
      if (current.session?.value != expectedEpoch120) throw CancellationException("stale_chat_owner")
    }
    // Per-chat lock: сериализует одновременные [syncLatest]-вызовы одного чата.
    val lock = syncLocks.getOrPut(chatId) { Mutex() }
    var outcome = "ok"
    // lock() is called outside try, so finally unlocks only a mutex this call actually holds.
    // Cancellation while waiting skips both unlock and the diagnostic sample.
    lock.lock()
    try {
      return syncLatestLocked(
        chatId = chatId,
        current = current,
        pushPreview135 = pushPreview135,
        pushSummary135 = pushSummary135,
      )
    } catch (c: CancellationException) {
      // This catch must stay before the generic Exception catch, or cancellations would be
      // recorded as "network".
      outcome = "cancelled"; throw c
    } catch (e: HttpException) {
      requireOwner076(current)
      // Any code below 500, such as 404, is counted as "4xx".
      outcome = if (e.code() >= 500) "5xx" else "4xx"; throw e
    } catch (e: Exception) {
      requireOwner076(current)
      outcome = "network"; throw e
    } finally {
      lock.unlock()
      // Nanoseconds are truncated to whole milliseconds: 2_999_999 ns is recorded as 2.
      diagnostics?.add(
        DiagnosticSample("sync", (System.nanoTime() - started) / 1_000_000L, outcome),
        sample,
      )
    }
  }

}
