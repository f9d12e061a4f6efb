package ru.garsario.garsario.feature.chats.data

import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.feature.chats.data.db.MessageRow
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

@Singleton
class ChatOutbox @Inject constructor(
    private val dao: MessagesDao,
    private val files: OutboxFiles,
    @Named("app") private val scope: CoroutineScope,
) : SessionHooks {

    // Snapshot of the account that started a write; invoking it tells whether that account is still current.
    private class AccountGuard(
        val owner: String?,
        val senderName: String,
        val epoch: Long,
        val commit: EpochCommitOpenHelper084.CapturedEpoch?,
        private val current: () -> Boolean,
    ) : () -> Boolean {
        override fun invoke(): Boolean = current()
    }

    suspend fun enqueueAttachments(
        chatId: String, attachments: List<Attachment>, text: String, replyTo: ChatMessage?,
        expectedAccountId: String? = null,
        reserved124: TextAdmission124? = null,
    ): String {
        val current = accountGuard()

        // A reserved admission must still belong to this account and epoch and describe the same message.
        fun requireMediaReservation() {
            if (reserved124 == null) return
            if (
                !reserved124.isCurrent ||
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
            // The callback sets completed just before the row is written, so any later failure
            // keeps the stashed copies the row may point to.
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
                !reserved124.isCurrent ||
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
            replyToSender = replyTo?.senderName, sendStatus = SendStatus.Sending,
            clientId = if (atts.isEmpty()) "text" else "media",
        )
        onBeforeTransaction()
        // Local audio gets a key built from the message id and its file url.
        val stable = atts.map { a ->
            a.copy(audioCxId = if (a.kind == "audio" && a.isLocal) "${msg.id}|${a.url}" else null)
        }
        val stored = msg.copy(attachments = stable)
        guardedTransaction084(current) {
            // Checked on both sides of the upsert, so a stale admission throws inside the guarded
            // transaction.
            requireReservation()
            dao.upsert(MessageRow.from(stored, queuedAt))
            requireReservation()
        }
        // Sending runs on the app scope, so it outlives the caller.
        scope.launch { sendChat(chatId, current) }
        return msg.id
    }
}
