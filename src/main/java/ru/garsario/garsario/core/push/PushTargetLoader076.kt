package ru.garsario.garsario.core.push

import androidx.room.withTransaction
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.ChatVisibilityEpoch076
import ru.garsario.garsario.feature.chats.data.HistorySyncBoundary
import ru.garsario.garsario.feature.chats.data.parseServerTime

/**
 * Fetches a single message named by a push notification from the transport and stores it locally,
 * but only while the captured auth owner stays current. It reports every outcome as a
 * PushTargetResult076 value rather than throwing.
 */
class PushTargetLoader076(
    internal val tokens: TokenStorage,
    internal val db: AppDatabase,
    private val transport: PushTargetTransport076,
    private val visibility: ChatVisibilityEpoch076 = ChatVisibilityEpoch076(),
    internal val boundary: HistorySyncBoundary? = null,
    private val commitFactory084: EpochCommitOpenHelper084? = null,
    internal val latest: PushLatestSync120? = null,
    internal val prefetchTimeoutMs: Long = 9_000L,
    internal val storedVoice123: (suspend (String, String, Long, () -> Boolean) -> Unit)? = null,
    private val chatSummary135: PushChatSummary135? = null,
    internal val preparePreview135: Boolean = false,
) {
    /**
     * Keyed by session epoch, chatId and messageId, so that concurrent loads of the same target
     * under one epoch collapse into a single request. An entry lives only while its load runs, and
     * the finally block in preloadTarget076 removes it.
     */
    private val inFlight = ConcurrentHashMap<Pair<Long, Pair<String, String>>, Boolean>()

    /** Captures the auth owner synchronously, before the returned loader suspends. */
    internal fun captureConversation(
        chatId: String?,
        messageId: String?,
    ): suspend () -> PushTargetResult076 {
        // When pushTargetId076 yields null, the returned loader answers INVALID without touching
        // tokens. A null targetId is allowed and makes the loader check only the conversation.
        val id = pushTargetId076(chatId) ?: return { PushTargetResult076.INVALID }
        val targetId = pushTargetId076(messageId)
        // The owner is captured now, outside the lambda, so a logout or epoch change before the
        // loader runs makes it return STALE instead of acting for a new session.
        val owner = captureOwner076() ?: return { PushTargetResult076.UNAUTHENTICATED }
        return { preloadConversation(id, targetId, owner) }
    }

    internal fun captureReady128(
        chatId: String,
        messageId: String?,
        stillCurrent: () -> Boolean = { true },
        preferCommitted128: Boolean = false,
    ): suspend () -> PushTargetResult076 {
        val owner = captureOwner076() ?: return { PushTargetResult076.UNAUTHENTICATED }
        // The snapshot's own check is kept and composed with the caller's stillCurrent. Both must
        // hold for the load to proceed, and both are re-evaluated at every checkpoint.
        val snapshotCurrent = owner.current
        val composedOwner = Owner076(
            owner.bearer,
            owner.epoch,
            owner.commit,
        ) { stillCurrent() && snapshotCurrent() }
        if (messageId == null) {
            return { preloadConversation(chatId, null, composedOwner) }
        }
        return {
            val result = preloadTarget076(chatId, messageId, composedOwner)
            // Falls back to the committed conversation when the exact target was not stored.
            if (preferCommitted128 && result != PushTargetResult076.STORED) {
                preloadConversation(chatId, null, composedOwner)
            } else {
                result
            }
        }
    }

    internal fun captureLatest128(
        chatId: String,
        stillCurrent: () -> Boolean = { true },
    ): suspend () -> PushTargetResult076 {
        val owner = captureOwner076() ?: return { PushTargetResult076.UNAUTHENTICATED }
        val snapshotCurrent = owner.current
        val composedOwner = Owner076(
            owner.bearer,
            owner.epoch,
            owner.commit,
        ) { stillCurrent() && snapshotCurrent() }
        return { preloadConversation(chatId, null, composedOwner) }
    }

    internal suspend fun preloadConversation(
        chatId: String,
        messageId: String?,
        owner: Owner076,
    ): PushTargetResult076 {
        // The captured commit epoch, when present, is added as a coroutine context element, so the
        // IO work runs inside that epoch's context. Without a captured epoch the empty context is
        // used.
        val context = (owner.commit as CoroutineContext?) ?: EmptyCoroutineContext
        return withContext(Dispatchers.IO + context) {
            // Currency is checked before the database read and again after it, so a session switch
            // during the read yields STALE rather than STORED.
            if (!owner.current()) return@withContext PushTargetResult076.STALE
            if (messageId != null) return@withContext preloadTarget076(chatId, messageId, owner)
            if (db.chats().get(chatId) == null) return@withContext PushTargetResult076.UNAVAILABLE
            if (owner.current()) PushTargetResult076.STORED else PushTargetResult076.STALE
        }
    }

    /**
     * The token snapshot and the visibility epoch are read under the tokens lock, so they describe
     * the same moment. A null or blank access token yields no owner.
     */
    private fun captureOwner076(): Owner076? = synchronized(tokens) {
        val snapshot = tokens.snapshot()
        val epoch = visibility.current()
        val bearer = snapshot.access?.takeIf(String::isNotBlank) ?: return null
        Owner076(
            bearer = bearer,
            epoch = snapshot.epoch,
            commit = commitFactory084?.capture(),
        ) {
            // Re-locks tokens on each call. The owner counts as current only while the session
            // epoch, a non-null access token and the visibility epoch all still match the captured
            // values.
            synchronized(tokens) {
                tokens.sessionEpoch == snapshot.epoch &&
                    tokens.accessToken() != null &&
                    visibility.current() == epoch
            }
        }
    }

    internal suspend fun preload(chatId: String?, messageId: String?): PushTargetResult076 {
        // Unlike captureConversation, this path requires both ids and always loads the exact
        // target.
        if (
            chatId == null || pushTargetId076(chatId) == null ||
            messageId == null || pushTargetId076(messageId) == null
        ) {
            return PushTargetResult076.INVALID
        }
        val owner = captureOwner076() ?: return PushTargetResult076.UNAUTHENTICATED
        return preloadTarget076(chatId, messageId, owner)
    }

    internal suspend fun preloadTarget076(
        chatId: String,
        messageId: String,
        owner: Owner076,
    ): PushTargetResult076 =
        withContext(
            Dispatchers.IO +
                ((owner.commit as CoroutineContext?) ?: EmptyCoroutineContext),
        ) {
        // Read before the network call. Only a chat that was absent at this point triggers the
        // optional summary fetch.
        val previous = db.chats().get(chatId)
        val bearer = owner.bearer
        val epoch = owner.epoch
        val currentSnapshot = owner.current
        val key = epoch to (chatId to messageId)
        // A duplicate returns before the try block, so its finally never runs and it cannot remove
        // the key still held by the first load.
        if (inFlight.putIfAbsent(key, true) != null) return@withContext PushTargetResult076.IN_FLIGHT
        try {
            // Checked both before and after the request, so a response that arrives after a
            // session change is never stored.
            if (!currentSnapshot()) return@withContext PushTargetResult076.STALE
            val response = transport.get(chatId, messageId, bearer)
            if (!currentSnapshot()) return@withContext PushTargetResult076.STALE
            // Only 200 proceeds. A 401 maps to AUTH_REQUIRED, and any other code, such as 404 or
            // 500, maps to UNAVAILABLE.
            when (response.code) {
                401 -> return@withContext PushTargetResult076.AUTH_REQUIRED
                200 -> Unit
                else -> return@withContext PushTargetResult076.UNAVAILABLE
            }
            val raw = response.body ?: return@withContext PushTargetResult076.FAILED
            if (parseServerTime(raw["createdAt"]) == null) {
                return@withContext PushTargetResult076.FAILED
            }
            val message = ChatMessage.fromJson(raw)
            // Store the body only after the server supplied a valid createdAt and
            // the message names the requested messageId/chatId.
            if (
                message.id != messageId ||
                message.chatId != chatId ||
                message.senderId.isBlank() ||
                message.isLocal
            ) {
                return@withContext PushTargetResult076.FAILED
            }

            var summary: ChatSummary? = null
            val summaries = chatSummary135
            if (preparePreview135 && previous == null && summaries != null) {
                summary = summaries.get(chatId, epoch, currentSnapshot)
            }
            if (!currentSnapshot()) return@withContext PushTargetResult076.STALE
            // The chat table is read again here because another path may have inserted the chat
            // while the summary was being fetched. Only when it is still missing with no summary
            // does the load give up.
            if (
                preparePreview135 &&
                previous == null &&
                summary == null &&
                db.chats().get(chatId) == null
            ) {
                return@withContext PushTargetResult076.UNAVAILABLE
            }
            // The store runs in one Room transaction. A false result from checkAndPreloadTarget is
            // reported as STALE, the same as a lost owner.
            val stored = db.withTransaction {
                checkAndPreloadTarget(
                    currentSnapshot,
                    this@PushTargetLoader076,
                    chatId,
                    previous,
                    summary,
                    message,
                    raw,
                    messageId,
                )
            }
            if (!stored || !currentSnapshot()) return@withContext PushTargetResult076.STALE
            // The voice hook runs only after a successful store and receives the same currency
            // check, so it can stop on its own if the session changes.
            storedVoice123?.invoke(chatId, messageId, epoch, currentSnapshot)
            if (currentSnapshot()) PushTargetResult076.STORED else PushTargetResult076.STALE
        } catch (_: StaleTarget076) {
            PushTargetResult076.STALE
        } catch (cancellation: CancellationException) {
            // ensureActive rethrows if this coroutine itself was cancelled. Any other cancellation
            // propagates only while the owner is current, and otherwise collapses to STALE.
            coroutineContext.ensureActive()
            if (currentSnapshot()) throw cancellation
            PushTargetResult076.STALE
        } catch (_: Exception) {
            // Unexpected errors count as FAILED only for a still-current owner. After a session
            // change they are reported as STALE.
            if (currentSnapshot()) PushTargetResult076.FAILED else PushTargetResult076.STALE
        } finally {
            inFlight.remove(key)
        }
    }

    /**
     * Carries the bearer token, session epoch, optional committed epoch and a live currency check
     * captured together by captureOwner076 or a capture method.
     */
    internal class Owner076(
        val bearer: String,
        val epoch: Long,
        val commit: EpochCommitOpenHelper084.CapturedEpoch?,
        val current: () -> Boolean,
    )

    /**
     * Caught by preloadTarget076 and turned into STALE.
     */
    internal class StaleTarget076 : RuntimeException()
}
