package ru.garsario.garsario.feature.chats.data

import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.push.PushWorkJournal128
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.chats.data.db.MessageRow
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

// This file shows part of the class MessagesRepository: its edit and delete operations,
// the owner guard they run under, and the companion's ISO timestamp formatting.
// Members of the class used here that are declared in other parts:
//   private val ISO: DateTimeFormatter
//   private fun ownerGuard076(current: (() -> Boolean)? = null): OwnerGuard076
//   private suspend fun guardedTransaction076(current: OwnerGuard076, block: suspend () -> Unit)
//   private fun requireOwner076(current: () -> Boolean)
//   private fun revokeReceived090(ids: Collection<String>, current: OwnerGuard076)
@Singleton
class MessagesRepository @Inject constructor(
    private val api: ChatsApi,
    private val dao: MessagesDao,
    private val visibilityEpoch076: ChatVisibilityEpoch076? = null,
    private val tokens076: TokenStorage? = null,
    private val pushWork128: PushWorkJournal128? = null,
) {
    companion object {
        fun iso(t: Instant): String = ISO.format(t)
    }

    /**
     * Delegates invoke to `current`, so a guard can go wherever the `() -> Boolean` owner check is
     * expected. `commit` and `session` are fixed when the guard is made.
     */
    private class OwnerGuard076(
        private val current: () -> Boolean,
        val commit: EpochCommitOpenHelper084.CapturedEpoch?,
        val session: RequestSessionEpoch?,
    ) : () -> Boolean by current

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
}
