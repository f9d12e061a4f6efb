package ru.garsario.garsario.feature.chats.data

import android.util.Log
import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Singleton
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.push.PushWorkJournal128
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

@Singleton
class MessagesRepository(
    private val dao: MessagesDao,
    private val tokens076: TokenStorage? = null,
    private val visibilityEpoch076: ChatVisibilityEpoch076? = null,
    private val pushWork128: PushWorkJournal128? = null,
) {
    companion object {
        fun iso(t: Instant): String = ISO.format(t)
    }

    /** [EN] Ownership check together with the captured commit and session epochs. / [RU] Проверка владельца вместе с захваченными эпохами коммита и сессии. */
    private class OwnerGuard076(
        private val current: () -> Boolean,
        val commit: EpochCommitOpenHelper084.CapturedEpoch?,
        val session: RequestSessionEpoch?,
    ) : () -> Boolean {
        override fun invoke(): Boolean = current()
    }

    /** [EN] Applies a realtime message event to local storage while the current owner still holds the session. / [RU] Применяет событие сообщения из сокета к локальному хранилищу, пока сессия принадлежит текущему владельцу. */
    internal suspend fun adoptSocketEvent084(e: SocketEvent) {
        val o = e.data as? JsonObject ?: return
        val chatId = o.str("chatId") ?: return
        // Unknown event names return before the lock is taken.
        if (e.name !in setOf("message:new", "message:deleted", "message:edited", "message:reaction", "message:listened")) return
        // A delete without an id is rejected here, before anything is invalidated.
        if (e.name == "message:deleted" && o.str("id") == null) return
        // The freshness check and the guard capture share one lock, so an event is judged against
        // a single consistent view of the token state.
        val guard = synchronized(tokens076 ?: this) {
            /** [EN] Events from another session epoch or without an access token are dropped. / [RU] События другой эпохи сессии или без токена доступа отбрасываются. */
            val originEpoch = e.originEpoch084
            // Without token storage every event counts as fresh; with it, an event carrying no
            // origin epoch is always dropped.
            val epochFresh = tokens076 == null || (originEpoch != null && tokens076.sessionEpoch == originEpoch && tokens076.accessToken() != null)
            if (!epochFresh) {
                null
            } else {
                val g = ownerGuard076()
                if (!g()) {
                    null
                } else if (e.name == "message:deleted") {
                    /** [EN] Delete invalidates visibility and push work, then captures a fresh guard. / [RU] Удаление сбрасывает видимость и push-задачи, затем берёт новый guard. */
                    visibilityEpoch076?.invalidate()
                    pushWork128?.invalidate()
                    // A new guard is captured after the invalidations, so its captured epochs are
                    // taken after them rather than before.
                    ownerGuard076()
                } else {
                    g
                }
            }
        } ?: return
        try {
            when (e.name) {
                "message:new" -> onNewMessage(chatId, o, guard)
                "message:edited" -> {
                    val m = ChatMessage.fromJson(o)
                    guardedTransaction076(guard) {
                        // Ownership is checked before and after the write, inside the same
                        // transaction.
                        requireOwner076(guard)
                        // Edits only update messages already stored; an unknown id is ignored
                        // rather than inserted.
                        if (dao.get(m.id) != null) dao.upsert(voiceRow103(m))
                        requireOwner076(guard)
                    }
                }
                "message:deleted" -> {
                    guardedTransaction076(guard) {
                        requireOwner076(guard)
                        val id = checkNotNull(o.str("id"))
                        // Runs while the row still exists, before it is deleted.
                        revokeReceived090(listOf(id), guard)
                        dao.delete(id)
                        requireOwner076(guard)
                    }
                }
                "message:reaction" -> o.str("id")?.let { id ->
                    guardedTransaction076(guard) {
                        requireOwner076(guard)
                        setReactions(id, ChatMessage.parseReactions(o["reactions"]))
                        requireOwner076(guard)
                    }
                }
                "message:listened" -> {
                    // Returning here also skips the final ownership check.
                    val id = o.str("id") ?: return
                    val atts = (o["attachments"] as? JsonArray)
                        ?.mapNotNull { (it as? JsonObject)?.let { obj -> Attachment.fromJson(obj) } }
                    // A missing or non-array attachments field writes nothing; entries that are
                    // not objects are skipped.
                    if (atts != null) {
                        guardedTransaction076(guard) {
                            requireOwner076(guard)
                            setAttachments(id, atts)
                            requireOwner076(guard)
                        }
                    }
                }
            }
            requireOwner076(guard)
        } catch (ce: CancellationException) {
            // Rethrown so coroutine cancellation is not logged as a malformed event.
            throw ce
        } catch (ex: Exception) {
            /** [EN] A malformed event is logged instead of stopping the socket collector. / [RU] Неразобранное событие логируется, а не останавливает сбор из сокета. */
            requireOwner076(guard)
            Log.w("XionMessages", "событие ${e.name} не разобрано: ${ex.javaClass.simpleName}")
        }
    }
}
