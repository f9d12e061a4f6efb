/*
 * Maps chat messages to and from rows of the Room table messages, keyed by id and indexed by chat
 * and sort key. from flattens a ChatMessage: it turns instants into epoch millis and turns
 * attachments, reactions and the call payload into JSON text. toModel reverses this, and JSON that
 * fails to parse becomes an empty list, an empty map or null instead of an exception. Pending rows
 * get a sortKey raised by PENDING_BASE, so ordering by sortKey puts them after every server row
 * whose key is below that base.
 */
package ru.garsario.garsario.feature.chats.data.db

import androidx.room.Entity
import androidx.room.Index
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.SendStatus

/** Строка сообщения. `pending` = локально созданная (ещё не на сервере). */
@Entity(
    tableName = "messages",
    primaryKeys = ["id"],
    indices = [Index("chatId", "sortKey")],
)
data class MessageRow(
    val id: String,
    val chatId: String,
    val senderId: String,
    val text: String?,
    val createdAt: Long,   // epoch millis (время для отображения)
    val sortKey: Long,     // сортировочный ключ
    val senderName: String,
    val senderAvatar: String?,
    val attachmentsJson: String,
    val replyToId: String?,
    val replyToText: String?,
    val replyToSender: String?,
    val replyToDeleted: Boolean,
    val editedAt: Long?,
    val reactionsJson: String?,
    val forwardedFrom: String?,
    val status: String,    // SendStatus.key
    val type: String,
    val callJson: String?, // payload звонка (JSON-объект)
    val pending: Boolean,
    /** Загруженные вложения (JSON); null — их нет. */
    val uploadedJson: String?,
) {
    /**
     * Rebuilds the model field by field. Reactions that are null or unparseable give an empty map,
     * and a call payload that is not a JSON object gives null, because jsonObject throws inside
     * runCatching. sortKey, pending and uploadedJson are not carried into the model.
     */
    fun toModel(): ChatMessage = ChatMessage(
        id = id,
        chatId = chatId,
        senderId = senderId,
        text = text,
        createdAt = Instant.ofEpochMilli(createdAt),
        senderName = senderName,
        senderAvatar = senderAvatar,
        attachments = parseAttachments(attachmentsJson),
        replyToId = replyToId,
        replyToText = replyToText,
        replyToSender = replyToSender,
        replyToDeleted = replyToDeleted,
        editedAt = editedAt?.let { Instant.ofEpochMilli(it) },
        reactions = reactionsJson?.let { runCatching { ChatMessage.parseReactions(xionJson.parseToJsonElement(it)) }.getOrNull() } ?: emptyMap(),
        forwardedFrom = forwardedFrom,
        status = SendStatus.fromKey(status),
        type = type,
        call = callJson?.let { runCatching { xionJson.parseToJsonElement(it).jsonObject }.getOrNull() },
    )

    /**
     * Null when nothing was stored, otherwise the parsed list, which is empty if the stored JSON
     * is malformed.
     */
    fun uploaded(): List<Attachment>? = uploadedJson?.let { parseAttachments(it) }

    companion object {
        /** Смещение sortKey для pending-строк: они сортируются после серверных. */
        const val PENDING_BASE: Long = 4_000_000_000_000L

        fun from(
            m: ChatMessage,
            queuedAt: Long? = null,
            uploaded: List<Attachment>? = null,
        ): MessageRow {
            // Pending decides sortKey. A pending message queued at 1_700_000_000_000 gets
            // 1_700_000_000_000 + PENDING_BASE = 5_700_000_000_000, with createdAt used when
            // queuedAt is null. createdAt still keeps the display time, and server rows use
            // createdAt as is.
            val pending = m.isPending
            // Empty reactions are stored as null rather than an empty object, and toModel reads
            // both back as an empty map.
            return MessageRow(
                id = m.id,
                chatId = m.chatId,
                senderId = m.senderId,
                text = m.text,
                createdAt = m.createdAt.toEpochMilli(),
                sortKey = if (pending) (queuedAt ?: m.createdAt.toEpochMilli()) + PENDING_BASE
                          else m.createdAt.toEpochMilli(),
                senderName = m.senderName,
                senderAvatar = m.senderAvatar,
                attachmentsJson = attachmentsToJson(m.attachments),
                replyToId = m.replyToId,
                replyToText = m.replyToText,
                replyToSender = m.replyToSender,
                replyToDeleted = m.replyToDeleted,
                editedAt = m.editedAt?.toEpochMilli(),
                reactionsJson = if (m.reactions.isEmpty()) null else reactionsToJson(m.reactions),
                forwardedFrom = m.forwardedFrom,
                status = m.status.key,
                type = m.type,
                callJson = m.call?.toString(),
                pending = pending,
                uploadedJson = uploaded?.let { attachmentsToJson(it) },
            )
        }

        /**
         * Each attachment becomes its toStorageJson103 object, in list order, and an empty list
         * gives an empty array.
         */
        fun attachmentsToJson(list: List<Attachment>): String =
            JsonArray(list.map { it.toStorageJson103() }).toString()

        /**
         * Elements that are not objects are skipped. Text that is not valid JSON, or not an array,
         * gives an empty list.
         */
        fun parseAttachments(json: String): List<Attachment> =
            runCatching {
                xionJson.parseToJsonElement(json).jsonArray
                    .mapNotNull { element -> (element as? JsonObject)?.let { Attachment.fromStorageJson103(it) } }
            }.getOrDefault(emptyList())

        /**
         * Writes one key per reaction, each mapped to an array of user strings, the shape toModel
         * later hands to ChatMessage.parseReactions.
         */
        private fun reactionsToJson(r: Map<String, List<String>>): String = buildJsonObject {
            r.forEach { (k, users) ->
                put(k, buildJsonArray { users.forEach { add(JsonPrimitive(it)) } })
            }
        }.toString()
    }
}
