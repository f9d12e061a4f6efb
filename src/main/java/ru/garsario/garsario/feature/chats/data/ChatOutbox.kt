package ru.garsario.garsario.feature.chats.data

import androidx.room.withTransaction
import dagger.Lazy
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.runtime.ResumableUploader
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.feature.chats.data.db.MessagesDao
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache

@Singleton
class ChatOutbox @Inject constructor(
    private val api: ChatsApi,
    private val db: AppDatabase,
    private val dao: MessagesDao,
    private val chatList: ChatListRepository,
    private val files: OutboxFiles,
    private val progress: UploadProgress,
    private val failures: OutboxFailures,
    private val sentMedia: SentMediaCache,
    private val auth: Lazy<AuthRepository>,
    socket: SocketService,
    private val scope: CoroutineScope,
    /** Optional resumable attachment uploader; null keeps the single-shot path. */
    private val resumable: ResumableUploader? = null,
    private val tokens: TokenStorage,
    /** Optional commit fence; when null, transactions run without a captured epoch. */
    private val commitFence084: EpochCommitOpenHelper084? = null,
    private val voiceSentCache103: ChatPlayerCache? = null,
    private val textPresentation124: TextSendPresentation124 = TextSendPresentation124(),
) : SessionHooks {

    @Volatile
    private var lastDrainAt: Long = 0L
    private val chatLocks = ConcurrentHashMap<String, Mutex>()
    private val draining = AtomicBoolean(false)
    private val forwardIds = ConcurrentHashMap<String, String>()

    init {
        // Retry whatever is still queued once the realtime connection comes back.
        scope.launch {
            socket.connected.collect { connected -> if (connected) drain() }
        }
        // Initial drain shortly after startup.
        scope.launch {
            delay(2000L)
            drain()
        }
    }

    /** Captures the owner, session epoch and commit fence of the signed-in account
     *  together; the returned guard reports whether that same session is still live. */
    private fun accountGuard(): AccountGuard = synchronized(tokens) {
        val observed = tokens.snapshot()
        val observedEpoch = observed.epoch
        val state = auth.get().state.value
        val user = state.user
        val owner = user?.id
        val authenticated = observed.access != null &&
            state.status == AuthStatus.Authenticated
        val captured = commitFence084?.capture()
        AccountGuard(
            owner = owner,
            senderName = state.user?.firstName ?: "",
            epoch = observedEpoch,
            commit = captured,
        ) {
            // Re-read under the same lock as the capture. This stays true only while the session
            // epoch, access token, status and user id all still match what was observed.
            synchronized(tokens) {
                authenticated && owner != null &&
                    tokens.sessionEpoch == observedEpoch &&
                    tokens.accessToken() != null &&
                    auth.get().state.value.let {
                        it.status == AuthStatus.Authenticated && it.user?.id == owner
                    }
            }
        }
    }

    internal class AccountGuard(
        val owner: String?,
        val senderName: String,
        val epoch: Long,
        val commit: EpochCommitOpenHelper084.CapturedEpoch?,
        private val current: () -> Boolean,
    ) : () -> Boolean by current

    private fun requireAccount(current: () -> Boolean) {
        // On the JVM this is the coroutine cancellation type, so a stale account ends the
        // coroutine as cancelled rather than failed. Inside a transaction it also rolls the writes
        // back.
        if (!current()) throw CancellationException("stale_outbox_owner")
    }

    /** Runs [block] in a database transaction that first re-checks the account
     *  captured in [current]; with a captured commit fence the whole transaction
     *  runs inside that fence's context. */
    private suspend fun guardedTransaction084(
        current: AccountGuard,
        block: suspend () -> Unit,
    ) {
        suspend fun body() {
            // The check runs inside the transaction, so writes that started under an account that
            // has since gone are discarded rather than committed.
            requireAccount(current)
            block()
        }
        val captured = current.commit
        if (captured == null) {
            db.withTransaction { body() }
        } else {
            // Keep the captured epoch around the whole transaction.
            withContext(captured) { db.withTransaction { body() } }
        }
    }

    private fun mutateCurrent084(
        current: AccountGuard,
        mutation: () -> Unit,
    ) {
        // The check and the mutation share the tokens lock, so any code that also synchronizes on
        // tokens cannot change the epoch between them.
        synchronized(tokens) {
            requireAccount(current)
            current.commit?.requireCurrent()
            mutation()
        }
    }

    fun kick() {
        // Fence the drain launch to the owner+epoch observed at this request.
        val guard = accountGuard()
        scope.launch { drain(guard) }
    }

    /** Enqueues a plain text message for [chatId] under the current account. */
    suspend fun enqueueText(
        chatId: String,
        text: String,
        replyTo: ChatMessage?,
        reserved124: TextAdmission124? = null,
    ): String =
        enqueue(chatId, text, emptyList(), replyTo, accountGuard(), reserved124)

    companion object {
        private const val DRAIN_GAP_MS = 5000L
        const val LOST_FILE_TEXT = "\u0424\u0430\u0439\u043b \u043d\u0435 \u0434\u043e\u0436\u0434\u0430\u043b\u0441\u044f \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 \u2014 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u0435\u0433\u043e \u0443\u0434\u0430\u043b\u0438\u043b. \u0417\u0430\u043f\u0438\u0448\u0438\u0442\u0435 \u0438\u043b\u0438 \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435, \u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u0435\u0449\u0451 \u0440\u0430\u0437."
        private const val TAG = "XionOutbox"
    }
}
