package ru.garsario.garsario.feature.chats.data

import android.util.Log
import androidx.room.withTransaction
import java.io.IOException
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import retrofit2.HttpException
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.push.PushWorkJournal128
import ru.garsario.garsario.core.push.persistPushChatPreview135
import ru.garsario.garsario.core.push.pushBindingOwner128
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.runtime.DiagnosticBuffer
import ru.garsario.garsario.core.runtime.DiagnosticSample
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.chats.data.db.ChatRow
import ru.garsario.garsario.feature.chats.data.db.MessageRow
import ru.garsario.garsario.feature.chats.data.db.MessagesDao
import ru.garsario.garsario.feature.chats.ui.media.cache.AutoMediaDownloads090

/**
 * Репозиторий сообщений беседы: строки Room — источник списка, события сокета обрабатываются в [onEvent].
 */
@Singleton
class MessagesRepository @Inject internal constructor(
    private val api: ChatsApi,
    private val db: AppDatabase,
    private val dao: MessagesDao,
    private val chatList: ChatListRepository,
    private val openChats: OpenChats,
    socket: SocketService,
    private val scope: CoroutineScope,
    private val syncBoundary: HistorySyncBoundary,
    private val diagnostics: DiagnosticBuffer? = null,
    private val visibilityEpoch076: ChatVisibilityEpoch076? = null,
    private val tokens076: TokenStorage? = null,
    private val commitFence084: EpochCommitOpenHelper084? = null,
    private val autoMedia090: AutoMediaDownloads090? = null,
    private val textPresentation124: TextSendPresentation124? = null,
    private val pushWork128: PushWorkJournal128? = null,
) {

    /** Owner check together with the commit fence and session epoch captured with it. */
    private class OwnerGuard076(
        private val current: () -> Boolean,
        val commit: EpochCommitOpenHelper084.CapturedEpoch?,
        val session: RequestSessionEpoch?,
    ) : () -> Boolean {
        override fun invoke(): Boolean = current()
    }

    // Per-chat sync mutex.
    private val syncLocks = ConcurrentHashMap<String, Mutex>()

    // Pending read retries, per chat.
    private val readRetries121 = ConcurrentHashMap<String, Job>()

    /** Подписка на события сокета на всё время жизни [scope]. */
    init {
        // Events are handled one at a time in arrival order: the next waits until onEvent returns,
        // and collection ends only when scope is cancelled.
        scope.launch { socket.events.collect(::onEvent) }
    }

    /**
     * Captures the token session, visibility epoch and commit fence; the guard stays true
     * while [stillCurrent] holds and the session and visibility epoch are unchanged.
     */
    private fun ownerGuard076(
        stillCurrent: () -> Boolean = { true },
    ): OwnerGuard076 = synchronized(tokens076 ?: this) {
        // All three values are read under one lock, so they describe the same moment.
        val expectedSession = tokens076?.snapshot()
        val expectedVisibility = visibilityEpoch076?.current()
        val commitFence = commitFence084?.capture()
        val guard: () -> Boolean = {
            // Same lock as the capture above.
            synchronized(tokens076 ?: this) {
                // False if no access token existed at capture, the session epoch moved, or the
                // token is now gone. Without token storage this part passes, and with no
                // visibility epoch both sides are null and equal.
                stillCurrent() && (tokens076?.let { current ->
                    expectedSession?.access != null &&
                        current.sessionEpoch == expectedSession.epoch &&
                        current.accessToken() != null
                } ?: true) && visibilityEpoch076?.current() == expectedVisibility
            }
        }
        OwnerGuard076(
            current = guard,
            commit = commitFence,
            session = expectedSession?.let { RequestSessionEpoch(it.epoch) },
        )
    }

    private suspend fun guardedTransaction076(
        current: OwnerGuard076,
        block: suspend () -> Unit,
    ) {
        val commit = current.commit
        // Without a fence, the transaction runs in the caller's context.
        if (commit == null) {
            db.withTransaction(block)
            return
        }
        // The captured fence becomes part of the coroutine context for the whole transaction.
        withContext(commit) { db.withTransaction(block) }
    }

    private fun requireOwner076(current: () -> Boolean) {
        // A stale owner surfaces as cancellation, so callers unwind the coroutine instead of
        // treating it as a failure.
        if (!current()) throw CancellationException("stale_chat_owner")
    }

    /**
     * Has no extra condition beyond session and visibility.
     */
    fun captureMediaGuard090(): () -> Boolean = ownerGuard076()

    private fun revokeReceived090(
        ids: Collection<String>,
        current: OwnerGuard076,
    ) {
        val session = current.session
        if (session != null) {
            requireOwner076(current)
            autoMedia090?.cancelMessages(ids.toSet(), session.value)
        }
    }

    private fun offerReceived090(
        messages: List<ChatMessage>,
        current: OwnerGuard076,
    ) {
        val session = current.session
        if (session != null) {
            requireOwner076(current)
            autoMedia090?.enqueueReceived(messages, session.value, current)
        }
    }

    /** Offers up to four audio attachments from each of the first [PAGE_SIZE] messages. */
    private fun offerVoice123(
        messages: List<ChatMessage>,
        current: OwnerGuard076,
    ) {
        offerReceived090(
            messages.take(PAGE_SIZE).mapNotNull { message ->
                val voice = message.attachments.filter {
                    it.kind == "audio"
                }.take(4)
                // Messages without audio are dropped, and the copy keeps only audio. Six audio
                // files and one image become four audio files.
                voice.takeIf { it.isNotEmpty() }?.let { message.copy(attachments = it) }
            },
            current,
        )
    }

    suspend fun prepareCachedVoice123(
        chatId: String,
        expectedEpoch: Long,
        stillCurrent: () -> Boolean,
    ) {
        val current = ownerGuard076(stillCurrent)
        val owner = current.session?.value ?: return
        // Nothing is offered unless the caller's epoch matches the captured session.
        if (owner != expectedEpoch) return
        requireOwner076(current)
        val chat = db.chats().get(chatId) ?: return
        val cached = dao.newest(chatId, PAGE_SIZE).map { it.toModel() }
        // Checked again after the reads, because the owner can change while they run.
        requireOwner076(current)
        offerVoice123(
            cached.filter {
                // Messages at or before the clear time are dropped. With clearedAt 1000, a
                // createdAt of 1000 ms is excluded and 1001 ms is kept.
                it.chatId == chatId && (chat.clearedAt == null ||
                        it.createdAt.toEpochMilli() > chat.clearedAt)
            },
            current,
        )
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


    // Syncs the newest page of a chat into the local store under the owner guard.
    // Returns true when the page was full, so older messages may follow.
    private suspend fun syncLatestLocked(
        chatId: String,
        current: OwnerGuard076,
        pushPreview135: Boolean,
        pushSummary135: ChatSummary?,
    ): Boolean {
        requireOwner076(current)
        val knownAt = dao.newestServerAt(chatId)
        // knownAt and the ticket are read before the network call, so the later ticket comparisons
        // detect a boundary change made while the request was in flight.
        var ticket: HistorySyncBoundary.Ticket? = syncBoundary.ticket(chatId)
        val dto = api.messages(
            chatId = chatId,
            expectedSession = current.session,
        )
        val page = dto.parsedAscending()
        // The owner is rechecked after the suspending fetch, since it may have changed while
        // waiting.
        requireOwner076(current)
        if (page.isEmpty()) {
            guardedTransaction076(current) {
                requireOwner076(current)
                // With nothing cached there is nothing to drop, and a changed ticket means the
                // boundary moved, so the cache is left untouched.
                if (knownAt == null || ticket != syncBoundary.ticket(chatId)) {
                    requireOwner076(current)
                    return@guardedTransaction076
                }
                // An empty latest page while the ticket is unchanged: every cached
                // server message up to the newest known one is dropped.
                val staleIds = dao.serverIdsFrom(chatId, Long.MIN_VALUE, knownAt)
                // Revocation runs before the rows are deleted.
                revokeReceived090(staleIds, current)
                dao.deleteIds(staleIds)
                requireOwner076(current)
            }
            ticket?.let { syncBoundary.clearIfCurrent(chatId, it, current) }
            return false
        }
        // A full page starting after the boundary (or the newest known message)
        // leaves a gap: the boundary is pinned and the ticket follows the pin.
        val boundaryAt = syncBoundary.get(chatId) ?: knownAt
        // 40 is the full-page size. For example, with boundaryAt 1000 and a 40-message page whose
        // oldest message is at 2000, messages between 1000 and 2000 are missing.
        if (boundaryAt != null && page.size >= 40 && boundaryAt < page.first().createdAt.toEpochMilli()) {
            ticket = ticket?.let { syncBoundary.pinIfCurrent(chatId, boundaryAt, it, current) }
        }
        // Writes the page, and for a push preview also the chat preview, in one
        // guarded transaction.
        guardedTransaction076(current) {
            requireOwner076(current)
            if (pushPreview135) {
                // The preview needs the bound owner; without one the work is cancelled.
                val pinned = tokens076?.let(::pushBindingOwner128)?.user
                    ?: throw CancellationException("push135_unknown_owner")
                val existing = db.chats().get(chatId) ?: pushSummary135
                    ?.takeIf { it.id == chatId }
                    ?.let { ChatRow.from(it, position = Int.MIN_VALUE) }
                // A preview that could not be stored fails the whole transaction.
                persistPushChatPreview135(db, existing, page.last(), pinned)
                    ?: throw IOException("push135_summary_unavailable")
            }
            dao.upsertAll(page.map { voiceRow103(it) })
            requireOwner076(current)
        }
        // remote is newest first.
        val remote = page.asReversed()
        offerReceived090(remote, current)

        // Fills the history between the boundary and the page, outside the
        // transactions above.
        val (recovered, incompleteGap) = fillHistoryGap(chatId, page, boundaryAt, current)
        // recovered ends before the page starts, so appending keeps the list ascending.
        val merged = recovered + page // ascending
        // Writes the merged timeline and drops stale server rows in one guarded
        // transaction.
        guardedTransaction076(current) {
            requireOwner076(current)
            val rows = merged.map { voiceRow103(it) }
            val ok = ticket != null && ticket == syncBoundary.ticket(chatId)
            if (ok && page.size < 40) {
                // Current ticket and a short page: every cached server row up to
                // the page's newest message is replaced; rows missing from the
                // merged timeline are revoked.
                val stale = dao.serverIdsFrom(chatId, Long.MIN_VALUE, page.last().createdAt.toEpochMilli())
                val present = merged.mapTo(HashSet()) { it.id }
                // All stale rows are deleted, but only those absent from merged are revoked; the
                // rest are written back by the upsert below.
                revokeReceived090(stale.filter { it !in present }, current)
                dao.deleteIds(stale)
            } else if (ticket != null && ticket == syncBoundary.ticket(chatId)) {
                // Current ticket and a full page: only cached rows inside the
                // merged window that the server no longer returns are dropped.
                val windowFrom = merged.first().createdAt.toEpochMilli()
                val present = merged.mapTo(HashSet()) { it.id }
                val stale = dao.serverIdsFrom(
                    chatId,
                    windowFrom,
                    page.last().createdAt.toEpochMilli(),
                ).filter { it !in present }
                if (stale.isNotEmpty()) {
                    revokeReceived090(stale, current)
                    dao.deleteIds(stale)
                }
            }
            dao.upsertAll(rows)
            // The cap of 3000 rows is applied only after a complete gap fill.
            if (!incompleteGap) dao.trim(chatId, 3000)
            requireOwner076(current)
        }
        // Only a complete gap fill retires the ticket.
        if (!incompleteGap) ticket?.let { syncBoundary.clearIfCurrent(chatId, it, current) }
        // A page of 40 or more means older messages may follow.
        return page.size >= 40
    }



    private suspend fun fillHistoryGap(
        chatId: String,
        page: List<ChatMessage>,
        knownAt: Long?,
        current: OwnerGuard076,
    ): Pair<List<ChatMessage>, Boolean> {
        // Only a full page whose oldest message is newer than what the cache already had can
        // leave a gap between the page and the cache.
        if (page.size < REST_PAGE_SIZE || knownAt == null) return emptyList<ChatMessage>() to false
        // The cache already reaches the page's oldest message, so nothing is missing between them.
        if (knownAt >= page.first().createdAt.toEpochMilli()) return emptyList<ChatMessage>() to false
        // Walk down from the page's oldest message until contiguous with the cache, bounded by a
        // fixed number of chunks. The second value reports whether the bound was hit first.
        val gap = ArrayDeque<ChatMessage>()
        var boundary = page.first().createdAt
        // At most 10 chunks of 40, so one fill fetches at most 400 messages.
        repeat(GAP_MAX_CHUNKS) {
            // The owner is checked on both sides of the network call, so a response that arrives
            // after the owner moved is not used.
            requireOwner076(current)
            val older = api.messages(chatId, iso(boundary), expectedSession = current.session)
            val chunkMarkers = older.parsedAscending()
            requireOwner076(current)
            if (chunkMarkers.isEmpty()) return gap.toList() to false
            // Each chunk is older than everything already gathered, so inserting at the front
            // keeps the gap oldest-first.
            gap.addAll(0, chunkMarkers)
            boundary = chunkMarkers.first().createdAt
            // Reached the cache, or a partial chunk that can only be the true oldest.
            if (boundary.toEpochMilli() <= knownAt) return gap.toList() to false
            if (chunkMarkers.size < REST_PAGE_SIZE) return gap.toList() to false
        }
        // Bound hit before reaching the cache: the gap may still hold unseen messages.
        return gap.toList() to true
    }

    /**
     * Loads the chat's history older than its oldest server-confirmed cached message and stores
     * it in the cache.
     */
    suspend fun loadOlder(chatId: String): OlderResult {
        val current = ownerGuard076()
        requireOwner076(current)
        // Without a server-confirmed message there is no cursor to page from.
        val cursor = dao.oldestServerAt(chatId) ?: return OlderResult(0, false)
        return try {
            val json = api.messages(chatId, iso(Instant.ofEpochMilli(cursor)), expectedSession = current.session)
            val olderMessages = json.parsedAscending()
            requireOwner076(current)
            // Counted before the upsert, because once the rows are written every id would be found
            // and the count would be zero.
            val added = olderMessages.count { dao.get(it.id) == null } // rows not already cached
            guardedTransaction076(current) {
                requireOwner076(current) // abort the write if the owner moved
                dao.upsertAll(olderMessages.map { wire -> voiceRow103(wire) })
                requireOwner076(current)
            }
            offerVoice123(olderMessages.asReversed(), current)
            // A full page means older messages may remain.
            OlderResult(added, olderMessages.size >= REST_PAGE_SIZE)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that it is not reported as a failed page.
            throw e
        } catch (e: Exception) {
            // Any other failure is reported as a failed page after re-checking the owner.
            requireOwner076(current)
            OlderResult(0, true, true)
        }
    }


    /** markRead HTTP with bounded backoff; chat-list DB update only on HTTP 2xx. */
    suspend fun markRead(
        chatId: String,
    ) = markReadCaptured076(chatId, ownerGuard076())

    /**
     * Makes at most three HTTP calls, waiting 300 ms and then 1000 ms between them. The local
     * update runs only once a call has succeeded.
     */
    private suspend fun markReadCaptured076(
        chatId: String,
        current: OwnerGuard076,
        retryInline121: Boolean = true,
    ) {
        requireOwner076(current)
        // The snapshot is taken before the request, so the local update works from the state seen
        // before it.
        val targetSnapshot = chatList.captureReadSnapshot121(chatId) {
            requireOwner076(current)
        }
        var attempt = 0
        var lastError: Throwable? = null
        requireOwner076(current)
        try {
            api.markRead(chatId, current.session)
            lastError = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            lastError = e
        }
        while (lastError != null) {
            requireOwner076(current)
            // Only I/O errors and HTTP 5xx are retried; 4xx and parse errors end the call without
            // a local update.
            val retryable = lastError is IOException ||
                (lastError is HttpException && (lastError as HttpException).code() >= 500)
            // Retrying stops once the chat is closed.
            if (!retryable || !openChats.isOpen(chatId) || attempt == 2) return
            if (!retryInline121) {
                scheduleReadRetry121(chatId, current)
                return
            }
            delay(if (attempt == 0) 300L else 1_000L)
            requireOwner076(current)
            if (!openChats.isOpen(chatId)) return
            attempt++
            if (attempt >= 3) break
            requireOwner076(current)
            try {
                api.markRead(chatId, current.session)
                lastError = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                lastError = e
            }
        }
        // A failed local update does not fail markRead, but the owner check still runs after it.
        try {
            requireOwner076(current)
            chatList.markLocalReadCaptured084(
                chatId,
                db,
                tokens076 ?: this,
                current.commit,
                targetSnapshot,
            ) { requireOwner076(current) }
            requireOwner076(current)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            requireOwner076(current)
        }
    }

    private fun scheduleReadRetry121(chatId: String, current: OwnerGuard076) {
        // The retry runs in the repository scope; at most one pending retry per session and chat.
        val key = "${current.session?.value}:$chatId"
        // The job starts lazily, so only the one that wins putIfAbsent ever runs; a duplicate is
        // cancelled before starting.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            delay(300)
            requireOwner076(current)
            if (openChats.isOpen(chatId)) markReadCaptured076(chatId, current)
        }
        if (readRetries121.putIfAbsent(key, job) == null) {
            job.invokeOnCompletion { readRetries121.remove(key, job) }
            job.start()
        } else {
            job.cancel()
        }
    }

    /** Read state of the chat, or null when it can't be loaded. */
    suspend fun readState(chatId: String): ChatReadState? {
        val current = ownerGuard076()
        requireOwner076(current)
        val body = try {
            api.readState(chatId, current.session)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The owner check runs before null is returned for a failed load.
            requireOwner076(current)
            return null
        }
        return try {
            val state = ChatReadState.fromJson(body)
            requireOwner076(current)
            state
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            requireOwner076(current)
            null
        }
    }

    /** Message info, or null on HTTP 404. */
    suspend fun messageInfo(chatId: String, messageId: String): MessageInfo? {
        val current = ownerGuard076()
        requireOwner076(current)
        return try {
            val info = MessageInfo.fromJson(api.messageInfo(chatId, messageId, current.session))
            requireOwner076(current)
            info
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            requireOwner076(current)
            // Every error other than HTTP 404 is rethrown, parse errors included.
            if (e !is HttpException || e.code() != 404) throw e
            null
        }
    }



    suspend fun edit(
        chatId: String,
        messageId: String,
        text: String,
    ): ChatMessage {
        // This one guard and its session cover the request and the local write.
        val guard = ownerGuard076()
        requireOwner076(guard)
        val message = try {
            ChatMessage.fromJson(
                api.edit(chatId, messageId, buildJsonObject { put("text", text) }, guard.session),
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            requireOwner076(guard)
            throw error
        }
        requireOwner076(guard)
        // Re-check that the owner is still current before the upsert and again before the
        // transaction ends, so a change of owner aborts the write.
        guardedTransaction076(guard) {
            requireOwner076(guard)
            dao.upsert(MessageRow.from(message))
            requireOwner076(guard)
        }
        requireOwner076(guard)
        return message
    }

    suspend fun delete(
        chatId: String,
        messageId: String,
    ) {
        // Locks on tokens076, or on this repository when it is absent. The owner check, both
        // invalidations and the new guard's capture share that one lock, so the guard used below
        // is taken only after the epochs have moved on.
        val guard = synchronized(tokens076 ?: this) {
            requireOwner076(ownerGuard076())
            visibilityEpoch076?.invalidate()
            pushWork128?.invalidate()
            ownerGuard076()
        }
        requireOwner076(guard)
        try {
            api.delete(chatId, messageId, guard.session)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            requireOwner076(guard)
            throw error
        }
        requireOwner076(guard)
        guardedTransaction076(guard) {
            requireOwner076(guard)
            // A deleted message's own copy must not survive in `received`.
            revokeReceived090(listOf(messageId), guard)
            dao.delete(messageId)
            requireOwner076(guard)
        }
        requireOwner076(guard)
    }


    /**
     * Sends a reaction and stores the reaction set returned by the server for the
     * message, re-checking the owner after every suspension.
     */
    suspend fun react(chatId: String, messageId: String, emoji: String) {
        // The guard is captured once, so every later check runs against the commit epoch and
        // session taken here.
        val g = ownerGuard076()
        requireOwner076(g)
        val response = try {
            val body = buildJsonObject { put("emoji", emoji) }
            api.react(chatId, messageId, body, g.session)
        } catch (e: CancellationException) {
            // Cancellation is rethrown before any owner check, so it is never replaced by an owner
            // failure.
            throw e
        } catch (e: Exception) {
            // The owner is re-checked before the API failure propagates.
            requireOwner076(g)
            throw e
        }
        requireOwner076(g)
        // The server's reaction set replaces the stored one; it is not merged.
        val serverReactions = ChatMessage.parseReactions(response["reactions"])
        guardedTransaction076(g) {
            requireOwner076(g)
            // A message with no local row is left unstored.
            dao.get(messageId)?.let { r ->
                val m = r.toModel().copy(reactions = serverReactions)
                // The existing uploaded flag is carried over unchanged.
                dao.upsert(MessageRow.from(m, uploaded = r.uploaded()))
            }
            requireOwner076(g)
        }
        requireOwner076(g)
    }

    suspend fun markListened(chatId: String, messageId: String) {
        // Snapshot the owner and re-check it after the suspension.
        val g = ownerGuard076()
        requireOwner076(g)
        try {
            api.listened(chatId, messageId, g.session)
            requireOwner076(g)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Best-effort: the failure is swallowed after the owner check.
            requireOwner076(g)
        }
    }

    /** Hands a socket event over; a cancellation only propagates if the caller's job is cancelled. */
    internal suspend fun onEvent(e: SocketEvent) {
        try {
            adoptSocketEvent084(e)
        } catch (ce: CancellationException) {
            // A cancellation from inside adoptSocketEvent084 is swallowed when the caller's job is
            // still active; it is rethrown only when the caller itself was cancelled.
            coroutineContext.ensureActive()
        }
    }

    private suspend fun setAttachments(messageId: String, attachments: List<Attachment>) {
        dao.get(messageId)?.let { r ->
            val m = r.toModel().copy(attachments = attachments)
            dao.upsert(MessageRow.from(m, uploaded = r.uploaded()))
        }
    }

    private suspend fun setReactions(messageId: String, reactions: Map<String, List<String>>) {
        dao.get(messageId)?.let { r ->
            val m = r.toModel().copy(reactions = reactions)
            dao.upsert(MessageRow.from(m, uploaded = r.uploaded()))
        }
    }


    /** [EN] Applies a realtime message event to local storage while the current owner still holds the session. / [RU] Применяет событие сообщения из сокета к локальному хранилищу, пока сессия принадлежит текущему владельцу. */
    internal suspend fun adoptSocketEvent084(e: SocketEvent) {
        val o = e.data as? JsonObject ?: return
        val chatId = o.str("chatId") ?: return
        // Unknown event names return before the lock is taken.
        if (e.name !in setOf("message:new", "message:deleted", "message:edited", "message:reaction", "message:listened")) return
        // A delete without an id is rejected here, before anything is invalidated.
        if (e.name == "message:deleted" && o.str("id") == null) return
        // The freshness check and the guard capture share one lock, so an event is judged against
        // a single consistent view of the token state.
        val guard = synchronized(tokens076 ?: this) {
            /** [EN] Events from another session epoch or without an access token are dropped. / [RU] События другой эпохи сессии или без токена доступа отбрасываются. */
            val originEpoch = e.originEpoch084
            // Without token storage every event counts as fresh; with it, an event carrying no
            // origin epoch is always dropped.
            val epochFresh = tokens076 == null || (originEpoch != null && tokens076.sessionEpoch == originEpoch && tokens076.accessToken() != null)
            if (!epochFresh) {
                null
            } else {
                val g = ownerGuard076()
                if (!g()) {
                    null
                } else if (e.name == "message:deleted") {
                    /** [EN] Delete invalidates visibility and push work, then captures a fresh guard. / [RU] Удаление сбрасывает видимость и push-задачи, затем берёт новый guard. */
                    visibilityEpoch076?.invalidate()
                    pushWork128?.invalidate()
                    // A new guard is captured after the invalidations, so its captured epochs are
                    // taken after them rather than before.
                    ownerGuard076()
                } else {
                    g
                }
            }
        } ?: return
        try {
            when (e.name) {
                "message:new" -> onNewMessage(chatId, o, guard)
                "message:edited" -> {
                    val m = ChatMessage.fromJson(o)
                    guardedTransaction076(guard) {
                        // Ownership is checked before and after the write, inside the same
                        // transaction.
                        requireOwner076(guard)
                        // Edits only update messages already stored; an unknown id is ignored
                        // rather than inserted.
                        if (dao.get(m.id) != null) dao.upsert(voiceRow103(m))
                        requireOwner076(guard)
                    }
                }
                "message:deleted" -> {
                    guardedTransaction076(guard) {
                        requireOwner076(guard)
                        val id = checkNotNull(o.str("id"))
                        // Runs while the row still exists, before it is deleted.
                        revokeReceived090(listOf(id), guard)
                        dao.delete(id)
                        requireOwner076(guard)
                    }
                }
                "message:reaction" -> o.str("id")?.let { id ->
                    guardedTransaction076(guard) {
                        requireOwner076(guard)
                        setReactions(id, ChatMessage.parseReactions(o["reactions"]))
                        requireOwner076(guard)
                    }
                }
                "message:listened" -> {
                    // Returning here also skips the final ownership check.
                    val id = o.str("id") ?: return
                    val atts = (o["attachments"] as? JsonArray)
                        ?.mapNotNull { (it as? JsonObject)?.let { obj -> Attachment.fromJson(obj) } }
                    // A missing or non-array attachments field writes nothing; entries that are
                    // not objects are skipped.
                    if (atts != null) {
                        guardedTransaction076(guard) {
                            requireOwner076(guard)
                            setAttachments(id, atts)
                            requireOwner076(guard)
                        }
                    }
                }
            }
            requireOwner076(guard)
        } catch (ce: CancellationException) {
            // Rethrown so coroutine cancellation is not logged as a malformed event.
            throw ce
        } catch (ex: Exception) {
            /** [EN] A malformed event is logged instead of stopping the socket collector. / [RU] Неразобранное событие логируется, а не останавливает сбор из сокета. */
            requireOwner076(guard)
            Log.w("XionMessages", "событие ${e.name} не разобрано: ${ex.javaClass.simpleName}")
        }
    }


    private suspend fun voiceRow103(message: ChatMessage): MessageRow {
        val row = dao.get(message.id)
        return MessageRow.from(reconcileSentVoice103(message, row?.toModel(), row?.uploaded()))
    }

    private suspend fun onNewMessage(chatId: String, data: JsonObject, current: OwnerGuard076) {
        val m = ChatMessage.fromJson(data)
        if (m.chatId != chatId) return
        val clientId = data.str("clientId")
        var committed = false
        guardedTransaction076(current) {
        requireOwner076(current)
        val cleared = db.chats().get(chatId)?.clearedAt
        // A message created before the chat was cleared is obsolete.
        if (cleared != null && m.createdAt.toEpochMilli() <= cleared) return@guardedTransaction076
        // A pending local copy is matched by clientId only while it is still local and has the
        // same chat and sender; otherwise the stored row with the server id is reconciled.
        val ackRow = clientId?.let { dao.get(it) }?.takeIf {
            it.toModel().isLocal && it.chatId == m.chatId && it.senderId == m.senderId
        }
        val serverRow = dao.get(m.id)
        val incomingRow = ackRow ?: serverRow
        val committedModel =
            reconcileSentVoice103(m, incomingRow?.toModel(), incomingRow?.uploaded())
        // For a message not stored yet, the newest server timestamp is read before this upsert
        // changes it.
        if (serverRow == null) {
            val newest = dao.newestServerAt(chatId)
            syncBoundary.preserve(chatId, newest, current)
            requireOwner076(current)
        }
        // The local copy is removed before the upsert, so the acknowledged message is stored once,
        // under its server id.
        ackRow?.let { dao.delete(it.id) }
        textPresentation124?.acknowledge(clientId, committedModel, current.session?.value)
        dao.upsert(MessageRow.from(committedModel))
        requireOwner076(current)
        committed = true
        }
        // Reached without a commit when the transaction returned early, as for a message older
        // than the clear.
        if (!committed) return
        offerReceived090(listOf(m), current)

        // Прочитанным помечается только открытый сейчас чат.
        if (!openChats.isOpen(chatId)) return
        markReadCaptured076(chatId, current, retryInline121 = false)
    }

    suspend fun clear() {
        dao.clear()
    }

    /**
     * Entries that fail to parse are dropped; the rest are sorted oldest first.
     */
    private fun List<JsonObject>.parsedAscending(): List<ChatMessage> =
        mapNotNull { runCatching { ChatMessage.fromJson(it) }.getOrNull() }
            .sortedBy { it.createdAt }

    companion object {
        const val PAGE_SIZE = 40
        private const val MAX_GAP_PAGES = 10
        private const val KEEP_PER_CHAT = 3000
        private const val TAG = "XionMessages"

        /**
         * The zone is required because an Instant alone has no calendar fields to format. The
         * trailing Z is a literal, valid only because the zone is UTC.
         */
        private val ISO: DateTimeFormatter = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC)

        fun iso(t: Instant): String = ISO.format(t)
    }
}


private const val REST_PAGE_SIZE = 40
private const val GAP_MAX_CHUNKS = 10
