package ru.garsario.garsario.feature.chats.data

import androidx.room.withTransaction
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.push.PushWorkJournal128
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.runtime.DiagnosticBuffer
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.chats.data.db.MessagesDao
import ru.garsario.garsario.feature.chats.ui.media.cache.AutoMediaDownloads090

@Singleton
class MessagesRepository @Inject constructor(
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

    init {
        // Starting undispatched subscribes the collector to socket events before the constructor
        // returns, so events emitted right after construction are not missed.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            socket.events.collect { event ->
                when (event) {
                    is ChatsSocketEvent.MessageCreated -> upsertFromEvent(event.payload)
                    is ChatsSocketEvent.MessageDeleted -> deleteLocal(event.scope, event.messageId)
                    is ChatsSocketEvent.MessageDeliveryConfirmed ->
                        dao.confirmDeletionDelivery(event.scope.messageId, event.scope.chatId)
                    // Edits are applied here only for chats that are not open.
                    is ChatsSocketEvent.MessageUpdated -> if (event.scope.chatId !in openChats.openIds) {
                        upsertFromEvent(edited = true, payload = event.payload)
                    }
                    is ChatsSocketEvent.OwnMessageUpdated -> repairOwnEdit(event.scope)
                    is ChatsSocketEvent.ChatCleared -> chatList.reconcileClear(event)
                    is ChatsSocketEvent.ChatsChanged -> chatList.reconcileFromPush(event)
                    is ChatsSocketEvent.SpeakingUpdated -> Unit
                    is ChatsSocketEvent.MessagesRead -> onPeerRead(event.chatId, event.ids)
                    is ChatsSocketEvent.UserUpdated,
                    is ChatsSocketEvent.Call,
                    is ChatsSocketEvent.Reconnected,
                    -> Unit
                }
            }
        }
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
