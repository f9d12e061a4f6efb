package ru.garsario.garsario.feature.chats.data

import android.util.Log
import android.webkit.MimeTypeMap
import androidx.room.withTransaction
import dagger.Lazy
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.HttpException
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.runtime.ResumableUploader
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.feature.chats.data.db.MessageRow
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
            socket.connectionChanges.collect {
                if (socket.isConnected) {
                    try {
                        drain()
                    } catch (_: CancellationException) {
                        // A stale account only skips this pass; the listener keeps running
                        // unless its own coroutine was cancelled.
                        coroutineContext.ensureActive()
                    }
                }
            }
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

    suspend fun enqueueAttachments(
        chatId: String, attachments: List<Attachment>, text: String? = null, replyTo: ChatMessage? = null,
        expectedAccountId: String? = null,
        reserved124: TextAdmission124? = null,
    ): String {
        val current = accountGuard()

        // A reserved admission must still belong to this account and epoch and describe the same message.
        fun requireMediaReservation() {
            if (reserved124 == null) return
            if (
                !reserved124.isCurrent() ||
                reserved124.message.senderId != current.owner ||
                reserved124.epoch != current.epoch
            ) throw CancellationException("stale_media_admission124")
            require(
                reserved124.message.chatId == chatId &&
                    reserved124.message.text == text &&
                    reserved124.message.replyToId == replyTo?.id &&
                    reserved124.attachmentsForQueue() == attachments
            )
        }

        requireAccount(current)
        if (expectedAccountId != null && current.owner != expectedAccountId) {
            throw CancellationException("Account changed before attachment enqueue")
        }
        requireMediaReservation()
        val stashed = ArrayList<String>()
        var completed = false
        try {
            val out = attachments.map { attachment ->
                requireAccount(current)
                requireMediaReservation()
                val local = attachment.localPath ?: return@map attachment
                val stable = files.stash(local, attachment.name)
                // stash may hand back the original path; only new copies are recorded, so cleanup
                // never deletes the caller's file.
                if (stable != local) stashed += stable
                requireAccount(current)
                requireMediaReservation()
                attachment.copy(url = "file://$stable")
            }
            reserved124?.rememberStash(out, stashed)
            // The callback sets completed once the row is written inside the transaction, so any
            // later failure keeps the stashed copies the row may point to.
            val id = enqueue(chatId, text, out, replyTo, current, reserved124) {
                completed = true
            }
            return id
        } catch (error: Exception) {
            // Stashed copies are only released when the message never reached the transaction.
            if (!completed) {
                stashed.forEach(files::drop)
                // The reservation forgets its stash only when every copy it owns was one of those
                // dropped here.
                reserved124?.ownedCopyPaths()?.let { owned ->
                    if (owned.all { it in stashed }) reserved124.forgetStash()
                }
            }
            throw error
        }
    }

    private suspend fun enqueue(
        chatId: String,
        text: String?,
        atts: List<Attachment>,
        replyTo: ChatMessage?,
        current: AccountGuard,
        reserved124: TextAdmission124? = null,
        onBeforeTransaction: () -> Unit = {},
    ): String {
        fun requireReservation() {
            if (reserved124 == null) return
            if (
                !reserved124.isCurrent() ||
                reserved124.message.senderId != current.owner ||
                reserved124.epoch != current.epoch
            ) throw CancellationException("stale_text_admission124")
            require(
                reserved124.message.isPending &&
                    reserved124.message.chatId == chatId &&
                    reserved124.message.text == text &&
                    reserved124.message.replyToId == replyTo?.id &&
                    reserved124.attachmentsForQueue() == atts
            )
        }

        requireAccount(current)
        requireReservation()
        val queuedAt = reserved124?.queuedAt ?: System.currentTimeMillis()
        // A reserved admission keeps its own id and queue time, so the stored row replaces the
        // reserved message.
        val id = reserved124?.message?.id ?: newLocalId()
        val msg = ChatMessage(
            id = id, chatId = chatId, senderId = current.owner.orEmpty(), text = text?.ifEmpty { null },
            createdAt = Instant.ofEpochMilli(queuedAt), senderName = current.senderName,
            attachments = atts, replyToId = replyTo?.id, replyToText = replyTo?.text,
            replyToSender = replyTo?.senderName, status = SendStatus.Sending,
            type = if (atts.isEmpty()) "text" else "media",
        )
        // Local audio gets a key built from the message id and its file url.
        val stable = atts.map { a ->
            a.copy(localVoiceKey103 = if (a.kind == "audio" && a.isLocal) "${msg.id}|${a.url}" else null)
        }
        val stored = msg.copy(attachments = stable)
        guardedTransaction084(current) {
            // Checked on both sides of the upsert, so a stale admission throws inside the guarded
            // transaction.
            requireReservation()
            dao.upsert(MessageRow.from(stored, queuedAt))
            requireReservation()
            onBeforeTransaction()
        }
        // Sending runs on the app scope, so it outlives the caller.
        scope.launch { sendChat(chatId, current) }
        return msg.id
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

    private suspend fun markFailed(
        row: MessageRow,
        text: String?,
        current: AccountGuard,
    ) {
        // Stays false if the guarded block never runs or updates no rows, and that skips the
        // in-memory failure entry.
        var markedFailed = false
        // Order: DB write then in-memory; the in-memory failure is only set if the write happened.
        guardedTransaction084(current) {
            markedFailed = dao.get(row.id) != null
            if (markedFailed) dao.setStatus(row.id, SendStatus.Failed.key)
        }
        if (markedFailed) {
            mutateCurrent084(current) { failures.set(row.id, text) }
        }
    }


    /**
     * Returns Sent, LostFile, Refused or NetworkFailed.
     */
    private suspend fun trySend(
    row: MessageRow,
    current: AccountGuard,
    expectedSession: RequestSessionEpoch,
): Outcome {
    val msg = row.toModel()
    // These paths are read before uploading. They decide whether to store the uploaded list and
    // which files to delete after sending.
    val localPaths = msg.attachments.mapNotNull { it.localPath }
    return try {
        requireAccount(current)
        // Upload local files unless a previous attempt already stored the uploaded list.
        val attachments = row.uploaded() ?: run {
            val fresh = mutableListOf<Attachment>()
            for (a in msg.attachments) {
                val path = a.localPath
                if (path == null) { fresh += a; continue }
                // A missing local file ends the attempt as LostFile, and no partial uploaded list
                // is stored.
                if (!File(path).exists()) return Outcome.LostFile
                requireAccount(current)
                fresh += upload(path, a, current, expectedSession)
                requireAccount(current)
            }
            // The uploaded list is only stored when some attachment had a local file. Otherwise it
            // equals the original list.
            if (localPaths.isNotEmpty()) {
                guardedTransaction084(current) {
                    requireAccount(current)
                    dao.setUploaded(row.id, MessageRow.attachmentsToJson(fresh))
                    requireAccount(current)
                }
            }
            fresh
        }
        requireAccount(current)
        // The signed-in user must still be the message's sender and authenticated. A
        // CancellationException passes through the catch unchanged.
        if (auth.get().state.value.user?.id != msg.senderId ||
            auth.get().state.value.status != AuthStatus.Authenticated
        ) {
            throw CancellationException("Account changed during send")
        }
        adoptSent(msg.attachments, attachments, current)

        val chatId = msg.chatId
        val body = sendBody(msg.text, attachments, msg.replyToId, msg.forwardedFrom, msg.id)
        val sent = ChatMessage.fromJson(api.send(chatId, body, expectedSession))
        val reconciled = reconcileSentVoice103(sent, msg, attachments)
        requireAccount(current)
        textPresentation124.acknowledge(msg.id, reconciled, current.epoch)
        // Replace the outbox row with the server's message in one account-guarded transaction.
        guardedTransaction084(current) {
            requireAccount(current)
            dao.delete(row.id)
            // Skip the insert if the server row is already stored.
            if (dao.get(reconciled.id) == null) dao.upsert(MessageRow.from(reconciled))
            requireAccount(current)
        }
        requireAccount(current)
        // Local files are deleted only after the server message has replaced the outbox row.
        mutateCurrent084(current) {
            localPaths.forEach(files::drop)
        }
        Outcome.Sent
    } catch (e: Exception) {
        // Cancellation is rethrown so aborts, including the account-change abort above, propagate
        // instead of becoming a failed outcome.
        if (e is CancellationException) throw e
        requireAccount(current)
        val refusal = serverRefused(e)
        if (refusal != null) Outcome.Refused(refusal) else Outcome.NetworkFailed
    }
}


    /** Локальные файлы отправленных медиа переходят в кэш: голосовые — в кэш плеера,
     *  изображения и видео — в кэш отправленного. */
    private suspend fun adoptSent(local: List<Attachment>, uploaded: List<Attachment>, current: AccountGuard) {
        // Pairing is by index, so lists of different length would pair the wrong files; nothing is
        // cached then.
        if (local.size != uploaded.size) return
        local.zip(uploaded).forEach { (pending, sent) ->
            val path = pending.localPath ?: return@forEach
            // Without a server URL there is no cache key.
            if (sent.isLocal || sent.url.isEmpty()) return@forEach
            if (sent.kind != "image" && sent.kind != "video" && sent.kind != "audio") return@forEach
            try {
                withContext(Dispatchers.IO) {
                    requireAccount(current)
                    if (sent.kind == "audio") {
                        val key = AppConfig.mediaUrl(sent.url)
                        if (key != null) {
                            voiceSentCache103?.adoptReceived090(File(path), key) {
                                mutateCurrent084(current, it)
                                true
                            }
                        }
                    } else {
                        sentMedia.adopt(File(path), sent)
                    }
                    // A second check after the file work catches an account switch that happened
                    // during it.
                    requireAccount(current)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops; other caching errors are
                // only logged and never fail the send.
                throw e
            } catch (e: Exception) {
                Log.w("XionOutbox", "кэш отправленного: ${e.message}")
            }
        }
    }

    /** Загрузить локальный файл во вложение. Для голосового [size] локального файла
     *  переходит в загруженное вложение, если файл не менялся за время загрузки. */
    private suspend fun upload(
        path: String,
        a: Attachment,
        current: () -> Boolean,
        expectedSession: RequestSessionEpoch,
    ): Attachment {
        requireAccount(current)
        val file = File(path)
        // Length is taken before upload so it can be compared afterwards. 4096 before and 4096
        // after keeps size 4096; any change, or a length of 0, leaves size null.
        val localForwardSize = if (a.kind == "audio") file.length().takeIf { it > 0L } else null
        val fileName = a.name ?: file.name
        val mime = a.mime ?: guessMime(file.name)
        val mediaType = mime?.toMediaTypeOrNull()
        val part = MultipartBody.Part.createFormData(
            "file", fileName,
            ProgressRequestBody(file.asRequestBody(mediaType)) { sent, total ->
                if (current()) progress.report(a.url, sent, total)
            },
        )
        val partMime = mime ?: "application/octet-stream"
        // локальный url служит устойчивым ключом прогресса до появления ссылки сервера.
        val res = try {
            // A missing resumable uploader or a null result from it falls back to a plain
            // multipart upload.
            resumable?.upload(file, fileName, partMime, onProgress = { sent, total ->
                if (current()) progress.report(a.url, sent, total)
            }) { requireAccount(current); api.upload(part, expectedSession) } ?: api.upload(part, expectedSession)
        } catch (e: Exception) {
            // Progress is cleared only while the same account is current; the error is still
            // rethrown.
            if (current()) progress.clear(a.url)
            throw e
        }
        requireAccount(current)
        // Размер сохраняется, только если файл не изменился за время загрузки.
        return uploadedAttachment(
            if (a.kind == "audio") a.copy(size = localForwardSize?.takeIf { it == file.length() }) else a,
            res,
        )
    }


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
        mutateCurrent084(account) {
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
                    replyToId = null,
                    forwardedFrom = source.forwardedFrom ?: source.senderName,
                    clientId = forwardId,
                ),
                epoch,
            )
        val sent = ChatMessage.fromJson(json)
        requireAccount(account)
        // The id is dropped only after a successful send; a failed send leaves it, and the next retry
        // sends the same id.
        mutateCurrent084(account) { forwardIds.remove(forwardKey) }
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

    /** Outcome of a single send attempt. */
    private interface Outcome {
        data object Sent : Outcome
        data object NetworkFailed : Outcome
        data class Refused(val note: String) : Outcome
        data object LostFile : Outcome
    }

    companion object {
        private const val DRAIN_GAP_MS = 5000L
        const val LOST_FILE_TEXT = "\u0424\u0430\u0439\u043b \u043d\u0435 \u0434\u043e\u0436\u0434\u0430\u043b\u0441\u044f \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 \u2014 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u0435\u0433\u043e \u0443\u0434\u0430\u043b\u0438\u043b. \u0417\u0430\u043f\u0438\u0448\u0438\u0442\u0435 \u0438\u043b\u0438 \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435, \u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u0435\u0449\u0451 \u0440\u0430\u0437."
        private const val TAG = "XionOutbox"

        private const val FILE_LOST_NOTE =
            "Файл не дождался отправки — телефон его удалил. " +
                "Запишите или выберите, пожалуйста, ещё раз."

        /** Appends the note that the file to send is gone. */
        fun lostFileNote(text: String?): String = withNote(text, FILE_LOST_NOTE)

        /** Append a note, not duplicating it and not leaving a leading blank line. */
        fun withNote(text: String?, note: String): String {
            val base = text ?: ""
            return when {
                // An exact trailing match returns the text unchanged, so calling this twice, e.g.
                // lostFileNote on an already-noted text, still leaves one note.
                base.endsWith(note) -> base
                base.isEmpty() -> note
                else -> "$base\n\n$note"
            }
        }

        /**
         * Maps a send error to the user-readable [Outcome.Refused] note, or null
         * when the error is not treated as a refusal.
         */
        fun serverRefused(e: Throwable): String? {
            // Non-HTTP errors, such as I/O failures, are never treated as refusals.
            val http = e as? HttpException ?: return null
            return when (http.code()) {
                // 403 and 413 are matched before the general 4xx range so they get their own
                // notes.
                403 -> "Отправить не удалось: нет доступа к этому чату."
                413 -> "Файл слишком большой для отправки. Выберите, пожалуйста, файл поменьше."
                in 400..499 -> when (http.code()) {
                    // These 4xx codes yield null, so they are not reported as refusals.
                    401, 408, 429 -> null
                    else -> "Отправить не удалось — сообщение не приняли. Попробуйте отправить заново."
                }
                else -> null
            }
        }

        /** Build the JSON body of a send request. */
        fun sendBody(
            text: String?,
            attachments: List<Attachment>,
            replyToId: String?,
            forwardedFrom: String?,
            clientId: String?,
        ): JsonObject = buildJsonObject {
            // Empty text is omitted rather than sent as "".
            if (!text.isNullOrEmpty()) put("text", text)
            if (attachments.isNotEmpty()) {
                put("attachments", JsonArray(attachments.map { it.toJson() }))
            }
            if (replyToId != null) put("replyToId", replyToId)
            if (forwardedFrom != null) put("forwardedFrom", forwardedFrom)
            // An empty clientId is left out of the body like a null one.
            if (!clientId.isNullOrEmpty()) put("clientId", clientId)
        }

        /**
         * Milliseconds scaled by 1000 plus the microsecond digits of nanoTime, e.g. 5 ms and
         * nanoTime 2_345_678 give 5345, then a random suffix below 2^32.
         */
        fun newLocalId(): String =
            "local_" + (System.currentTimeMillis() * 1000 + System.nanoTime() / 1000 % 1000) +
                "_" + Random.nextLong(1L shl 32)

        /** Merge the server's upload descriptor into [a]. */
        fun uploadedAttachment(a: Attachment, d: JsonObject): Attachment {
            // Pixel dimensions are accepted only within [1, 100_000]; unless both
            // are valid, the attachment's own dimensions are kept.
            val rawW = d.long("width")?.takeIf { it in 1L..100_000L }?.toInt()
            val rawH = d.long("height")?.takeIf { it in 1L..100_000L }?.toInt()
            // Width and height are taken as a pair, so one valid server dimension never mixes with
            // a local one.
            val (w, h) = if (rawW != null && rawH != null) rawW to rawH else a.width to a.height
            return Attachment(
                kind = a.kind,
                url = d.str("url") ?: "",
                name = a.name ?: d.str("name"),
                // Without a server size, only a local audio attachment keeps its own
                // positive size, and only when the descriptor has no "size" key.
                size = d.long("size") ?: a.size?.takeIf {
                    a.kind == "audio" && a.isLocal && "size" !in d && it > 0
                },
                mime = d.str("mime"),
                durationMs = a.durationMs ?: d.long("durationMs")?.takeIf { it > 0 },
                waveform = a.waveform,
                width = w,
                height = h,
                thumbUrl = d.str("thumbUrl")?.takeIf { it.isNotBlank() },
                contactName = a.contactMetadata110?.name,
                contactPhones = a.contactMetadata110?.phones,
            )
        }

        /** Guesses a MIME type from the file name's extension. */
        private fun guessMime(name: String): String? =
            MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
    }
}
