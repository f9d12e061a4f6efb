/*
 * Resolves a quoted chat message by id, first from the local Room database and otherwise by
 * fetching it over HTTP and storing it there. Each request captures an Owner holding the access
 * token, the session epoch and the visibility revision. Its current() check is repeated around
 * every read, network call and write, so results from a changed session, a hidden message or a
 * cleared chat are dropped. Concurrent resolves of one key share a single in-flight deferred,
 * fetches run at most two at a time, and found messages are offered to the media auto-download
 * queue.
 */
package ru.garsario.garsario.feature.chats.data

import androidx.room.withTransaction
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonNull
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.push.PushTargetHttp076
import ru.garsario.garsario.core.push.PushTargetTransport076
import ru.garsario.garsario.core.push.pushTargetId076
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.chats.data.db.MessageRow
import ru.garsario.garsario.feature.chats.ui.media.cache.AutoMediaDownloads090
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.data.ReportedContent

@Singleton
class ChatQuoteResolver122 internal constructor(
    private val tokens: TokenStorage,
    private val db: AppDatabase,
    private val visibility: ChatVisibilityEpoch076,
    private val hidden: ReportedContent,
    private val transport: PushTargetTransport076,
    private val commitFactory: EpochCommitOpenHelper084? = null,
    private val boundary: HistorySyncBoundary? = null,
    private val media: AutoMediaDownloads090? = null,
) : ChatQuoteLookup122 {
    /**
     * The injected constructor fixes an HTTP transport, while the primary constructor accepts any
     * transport and treats the last three collaborators as optional, defaulting to null.
     */
    @Inject internal constructor(
        tokens: TokenStorage,
        db: AppDatabase,
        visibility: ChatVisibilityEpoch076,
        hidden: ReportedContent,
        commitFactory: EpochCommitOpenHelper084,
        boundary: HistorySyncBoundary,
        media: AutoMediaDownloads090,
    ) : this(tokens, db, visibility, hidden, PushTargetHttp076("https://chat-service.example/api"), commitFactory, boundary, media)

    /**
     * Epoch and revision are part of the key, so lookups from different sessions or visibility
     * revisions never share one in-flight entry.
     */
    private data class Key(val epoch: Long, val revision: Long, val chat: String, val id: String)

    internal class Owner(
        val bearer: String,
        val epoch: Long,
        val revision: Long,
        val commit: EpochCommitOpenHelper084.CapturedEpoch?,
        val current: () -> Boolean,
    )

    // In-flight lookups, shared by callers asking for the same message
    private val pending = ConcurrentHashMap<Key, CompletableDeferred<ChatMessage?>>()
    /**
     * At most two resolves run the recheck-and-fetch step at once, and the rest suspend in
     * withPermit.
     */
    private val permits = Semaphore(2)

    /**
     * Returns null when no access token exists. The returned current() takes the same lock and
     * stays true only while the caller reports the message visible, the session epoch is
     * unchanged, a token still exists and the visibility revision equals the captured one.
     */
    private fun capture(stillVisible: () -> Boolean): Owner? = synchronized(tokens) {
        val snapshot = tokens.snapshot()
        val token = snapshot.access ?: return@synchronized null
        val revision = visibility.current()
        Owner(token, snapshot.epoch, revision, commitFactory?.capture()) {
            synchronized(tokens) {
                stillVisible() && tokens.sessionEpoch == snapshot.epoch &&
                    tokens.accessToken() != null && visibility.current() == revision
            }
        }
    }

    /**
     * The owner and hidden state are rechecked after the database reads because they may change
     * while suspended. Only a non-local message of this chat created strictly after clearedAt is
     * returned, so with clearedAt 1000, a createdAt of exactly 1000 ms gives null.
     */
    internal suspend fun cached(chatId: String, id: String, owner: Owner): ChatMessage? {
        if (!owner.current() || hidden.isHidden(ReportTargetType.Message, id)) return null
        val chat = db.chats().get(chatId) ?: return null
        val message = db.messages().get(id)?.toModel()
        return message?.takeIf {
            owner.current() && !hidden.isHidden(ReportTargetType.Message, id) &&
            it.chatId == chatId && it.id == id && !it.isLocal && (chat.clearedAt == null || it.createdAt.toEpochMilli() > chat.clearedAt)
        }
    }

    override fun observeCached(chatId: String, id: String, stillVisible: () -> Boolean): Flow<ChatMessage?> {
        // The owner is captured once per flow, so if capture returns null every emission is null.
        val owner = capture(stillVisible)
        return db.invalidationTracker.createFlow("messages", "chats")
            .map { owner?.let { cached(chatId, id, it) } }
    }

    override suspend fun resolve(chatId: String, id: String, stillVisible: () -> Boolean): ChatMessage? {
        if (pushTargetId076(chatId) == null || pushTargetId076(id) == null) return null
        val owner = capture(stillVisible) ?: return null
        // A cache hit is still offered to the media queue.
        cached(chatId, id, owner)?.let {
            offer(it, owner)
            return it
        }
        if (!owner.current() || hidden.isHidden(ReportTargetType.Message, id)) return null
        db.chats().get(chatId) ?: return null
        val key = Key(owner.epoch, owner.revision, chatId, id)
        val deferred = CompletableDeferred<ChatMessage?>()
        // A waiter re-reads the database instead of taking the other caller's result, so the
        // answer is checked against its own owner.
        pending.putIfAbsent(key, deferred)?.let {
            it.await()
            return cached(chatId, id, owner)
        }
        // The count includes this caller's own entry. Completing with null wakes anyone already
        // waiting on it, and remove(key, deferred) deletes only the entry this caller put.
        if (pending.size > 32) {
            deferred.complete(null)
            pending.remove(key, deferred)
            return null
        }
        return try {
            permits.withPermit {
                cached(chatId, id, owner) ?: if (owner.current()) fetch(chatId, id, owner) else null
            }.also {
                deferred.complete(it)
                // Waiters get the value before this owner check. This return leaves resolve, and
                // finally still runs.
                if (it == null || !owner.current()) return null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        } finally {
            // complete is ignored when the deferred already holds a value, so this only releases
            // waiters after a failure.
            deferred.complete(null)
            pending.remove(key, deferred)
        }
    }

    /**
     * The captured commit element, when present, joins the IO context for the whole fetch.
     */
    private suspend fun fetch(chatId: String, id: String, owner: Owner): ChatMessage? = withContext(Dispatchers.IO + (owner.commit ?: EmptyCoroutineContext)) {
        if (!owner.current() || hidden.isHidden(ReportTargetType.Message, id)) return@withContext null
        val response = transport.get(chatId, id, owner.bearer)
        // This stops the fetch before any write if the coroutine was cancelled during the network
        // call.
        coroutineContext.ensureActive()
        if (!owner.current() || response.code != HttpURLConnection.HTTP_OK) return@withContext null
        val json = response.body ?: return@withContext null
        if (parseServerTime(json["createdAt"]) == null) return@withContext null
        if (json["deletedAt"] != null && json["deletedAt"] !is JsonNull) return@withContext null
        val message = ChatMessage.fromJson(json)
        if (message.chatId != chatId || message.id != id || message.senderId.isBlank() || message.isLocal) return@withContext null
        // The check throws inside the transaction when the owner went stale mid-write, rolling it
        // back. The exception reaches resolve's catch and becomes null. Creation times at or
        // before clearedAt are rejected, matching the strict test in cached.
        val written = db.withTransaction {
            if (!owner.current() || hidden.isHidden(ReportTargetType.Message, id)) return@withTransaction false
            val chat = db.chats().get(chatId) ?: return@withTransaction false
            if (chat.clearedAt != null && message.createdAt.toEpochMilli() <= chat.clearedAt) return@withTransaction false
            boundary?.let { it.preserve(chatId, db.messages().newestServerAt(chatId), owner.current) }
            db.messages().upsert(MessageRow.from(message))
            check(owner.current()) { "stale_quote_owner" }
            true
        }
        if (written && owner.current()) {
            offer(message, owner)
            message
        } else null
    }

    internal fun offer(source: ChatMessage, owner: Owner) {
        // The queue gets the same predicate, so it can re-check ownership and hidden state itself;
        // nothing is queued when media is null.
        media?.enqueueVisible(listOf(source), owner.epoch) {
            owner.current() && !hidden.isHidden(ReportTargetType.Message, source.id)
        }
    }
}
