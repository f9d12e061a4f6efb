package ru.garsario.garsario.feature.chats.data

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084

@Singleton
class MessagesRepository(
    private val api: ChatsApi,
    private val db: AppDatabase,
    private val chatList: ChatListRepository,
    private val openChats: OpenChats,
    private val scope: CoroutineScope,
    @Named(TOKEN_STORE_FOR_EPOCH_COMMIT)
    private val tokens076: TokenStorage? = null,
) {
    /**
     * Pending background retries keyed by session and chat; an entry is removed only while it
     * still maps to its own job.
     */
    private val readRetries121 = ConcurrentHashMap<String, Job>()

    /** Client token-owner guard. */
    private class OwnerGuard076(
        private val current: () -> Boolean,
        val commit: EpochCommitOpenHelper084.CapturedEpoch?,
        val session: RequestSessionEpoch?,
    ) : () -> Boolean {
        override fun invoke(): Boolean = current()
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

    companion object {
        fun iso(t: java.time.Instant): String = ISO.format(t)
    }
}
