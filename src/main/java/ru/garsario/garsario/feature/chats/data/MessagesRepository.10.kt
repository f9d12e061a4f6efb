package ru.garsario.garsario.feature.chats.data

import java.time.Instant
import java.time.format.DateTimeFormatter
import javax.inject.Singleton
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.chats.data.db.MessageRow
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

/**
 * Кеш + логика переписки.
 */
@Singleton
class MessagesRepository(
    private val db: AppDatabase,
    private val dao: MessagesDao,
    private val openChats: OpenChats,
    private val syncBoundary: HistorySyncBoundary,
    private val textPresentation124: TextSendPresentation124?
) {
    /** Проверка владельца, вместе с захваченной эпохой коммита и сессией запроса. */
    private class OwnerGuard076(
        private val current: () -> Boolean,
        val commit: EpochCommitOpenHelper084.CapturedEpoch?,
        val session: RequestSessionEpoch?
    ) : () -> Boolean by current

    companion object {
        private val ISO: DateTimeFormatter = DateTimeFormatter.ISO_INSTANT
        fun iso(t: Instant): String = ISO.format(t)
    }

    private suspend fun voiceRow103(message: ChatMessage): MessageRow {
        val row = dao.get(message.id)
        return MessageRow.from(reconcileSentVoice103(message, row?.toModel(), row?.uploaded()))
    }

    private suspend fun onNewMessage(chatId: String, data: JsonObject, current: OwnerGuard076) {
        val m = ChatMessage.fromJson(data)
        if (m.chatId != chatId) return
        val clientId = data.str("clientId")
        var committed = false
        guardedTransaction076(current) {
        requireOwner076(current)
        val cleared = db.chats().get(chatId)?.clearedAt
        // A message created before the chat was cleared is obsolete.
        if (cleared != null && m.createdAt.toEpochMilli() <= cleared) return@guardedTransaction076
        // A pending local copy is matched by clientId only while it is still local and has the
        // same chat and sender; otherwise the stored row with the server id is reconciled.
        val ackRow = clientId?.let { dao.get(it) }?.takeIf {
            it.toModel().isLocal && it.chatId == m.chatId && it.senderId == m.senderId
        }
        val serverRow = dao.get(m.id)
        val incomingRow = ackRow ?: serverRow
        val committedModel =
            reconcileSentVoice103(m, incomingRow?.toModel(), incomingRow?.uploaded())
        // For a message not stored yet, the newest server timestamp is read before this upsert
        // changes it.
        if (serverRow == null) {
            val newest = dao.newestServerAt(chatId)
            syncBoundary.preserve(chatId, newest, current)
            requireOwner076(current)
        }
        // The local copy is removed before the upsert, so the acknowledged message is stored once,
        // under its server id.
        ackRow?.let { dao.delete(it.id) }
        textPresentation124?.acknowledge(clientId, committedModel, current.session?.value)
        dao.upsert(MessageRow.from(committedModel))
        requireOwner076(current)
        committed = true
        }
        // Reached without a commit when the transaction returned early, as for a message older
        // than the clear.
        if (!committed) return
        offerReceived090(listOf(m), current)

        // Прочитанным помечается только открытый сейчас чат.
        if (!openChats.isOpen(chatId)) return
        markReadCaptured076(chatId, current, retryInline121 = false)
    }

    suspend fun clear() {
        dao.clear()
    }

    /**
     * Entries that fail to parse are dropped; the rest are sorted oldest first.
     */
    private fun List<JsonObject>.parsedAscending(): List<ChatMessage> =
        mapNotNull { runCatching { ChatMessage.fromJson(it) }.getOrNull() }
            .sortedBy { it.createdAt }
}
