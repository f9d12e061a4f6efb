package ru.garsario.garsario.feature.chats.data

import dagger.Lazy
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.feature.chats.data.db.MessageRow
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

@Singleton
class ChatOutbox @Inject constructor(
    private val api: ChatsApi,
    internal val dao: MessagesDao,
    private val auth: Lazy<AuthRepository>,
    private val textPresentation124: TextSendPresentation124,
) : SessionHooks {

    // Captures the account a send started under; invoking it tells whether that account is still current.
    internal class AccountGuard(
        val owner: String?,
        val senderName: String,
        val epoch: Long,
        val commit: EpochCommitOpenHelper084.CapturedEpoch?,
        private val current: () -> Boolean,
    ) : () -> Boolean {
        override fun invoke(): Boolean = current()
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
            localPaths.forEach(::deleteQuietly)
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
}
