package ru.garsario.garsario.feature.chats.data

import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.chats.data.db.MessageRow
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

@Singleton
class MessagesRepository @Inject constructor(
    private val api: ChatsApi,
    private val dao: MessagesDao,
) {
    companion object {
        fun iso(t: Instant): String = ISO.format(t)
    }

    /**
     * Owner check captured together with the commit epoch and the request session
     * at the start of an operation.
     */
    private class OwnerGuard076(
        private val current: () -> Boolean,
        val commit: EpochCommitOpenHelper084.CapturedEpoch?,
        val session: RequestSessionEpoch?,
    ) : () -> Boolean {
        /**
         * The owner check is evaluated live on each call, while commit and session stay fixed at
         * capture.
         */
        override fun invoke(): Boolean = current()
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
}
