/*
 * Models one chat message and builds it from a server JSON object. fromJson reads sender, reply,
 * attachments, reactions and call data from nested objects and falls back to defaults for missing
 * fields; only a missing id stops parsing. Whether a message is local comes from its id prefix,
 * and isPending and voicePresentationId103 both depend on that.
 */
package ru.garsario.garsario.feature.chats.data

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Одно сообщение в ленте/кэше.
 *  Локальные исходящие имеют id с префиксом `local_`. */
data class ChatMessage(
    val id: String,
    val chatId: String,
    val senderId: String,
    val text: String? = null,
    val createdAt: Instant,
    val senderName: String = "",
    val senderAvatar: String? = null,
    val attachments: List<Attachment> = emptyList(),
    // reply
    val replyToId: String? = null,
    val replyToText: String? = null,
    val replyToSender: String? = null,
    val replyToDeleted: Boolean = false,
    val editedAt: Instant? = null,
    val reactions: Map<String, List<String>> = emptyMap(),
    val forwardedFrom: String? = null,
    val status: SendStatus = SendStatus.Sent,
    /** Тип сообщения, по умолчанию «text». */
    val type: String = "text",
    /** Состояние звонка с сервера (`call`); null, если его нет. */
    val call: JsonObject? = null,
) {
    val isLocal: Boolean get() = id.startsWith(LOCAL_ID_PREFIX)
    /**
     * A local message whose status is Sent is no longer pending, even though its id still has the
     * local prefix.
     */
    val isPending: Boolean get() = isLocal && status != SendStatus.Sent

    /**
     * Идентификатор голосового для плеера: часть до '|' локального ключа
     * (с префиксом `local_`) первого аудиовложения, у которого он есть;
     * иначе — id сообщения.
     */
    val voicePresentationId103: String
        get() {
            for (a in attachments) {
                // Attachments with no local voice key are skipped, so the first audio attachment
                // with a local key wins.
                val k = a.localVoiceKey103 ?: continue
                if (a.kind == "audio" && k.startsWith(LOCAL_ID_PREFIX)) {
                    // For example, the key "local_7|a" gives "local_7", and a key with no '|' is
                    // returned whole.
                    return k.substringBefore('|')
                }
            }
            return id
        }

    companion object {
        const val LOCAL_ID_PREFIX = "local_"

        /**
         * Input that is not an object gives an empty map. Entries whose value is not an array are
         * dropped, and non-primitive elements in an array are skipped, so {"u1":["x",{}],"u2":5}
         * gives u1 to ["x"].
         */
        fun parseReactions(r: JsonElement?): Map<String, List<String>> {
            val o = r as? JsonObject ?: return emptyMap()
            return o.mapNotNull { (uid, arr) ->
                (arr as? kotlinx.serialization.json.JsonArray)?.let { a ->
                    uid to a.mapNotNull { (it as? JsonPrimitive)?.content }
                }
            }.toMap()
        }

        /** Разбор объекта сообщения из JSON. */
        fun fromJson(j: JsonObject): ChatMessage {
            val sender = j["sender"] as? JsonObject
            val reply = j["replyTo"] as? JsonObject
            // When attachments comes as an object rather than an array, this list is empty and the
            // object is read only for its call field below.
            val attachments = (j["attachments"] as? JsonArray)
                ?.mapNotNull { (it as? JsonObject)?.let(Attachment::fromJson) }
                ?: emptyList()
            // A missing id throws IllegalStateException through error. A createdAt that
            // parseServerTime returns null for becomes the current time, and status keeps its Sent
            // default. replyToDeleted is true only when deletedAt is present and is not JSON null.
            return ChatMessage(
                id = j.str("id") ?: error("сообщение без id"),
                chatId = j.str("chatId") ?: "",
                senderId = j.str("senderId") ?: "",
                text = j.str("text"),
                createdAt = j["createdAt"].parseServerTime() ?: Instant.now(),
                senderName = sender?.str("firstName")?.trim() ?: "",
                senderAvatar = sender?.str("avatarUrl"),
                attachments = attachments,
                replyToId = reply?.str("id"),
                replyToText = reply?.str("text"),
                replyToSender = (reply?.get("sender") as? JsonObject)?.str("firstName"),
                replyToDeleted = reply?.get("deletedAt")?.let { it !is JsonNull } == true,
                editedAt = j["editedAt"].parseServerTime(),
                reactions = parseReactions(j["reactions"]),
                forwardedFrom = j.str("forwardedFrom"),
                type = j.str("type") ?: "text",
                // Звонок берётся из attachments.call (если attachments — объект),
                // иначе из поля call верхнего уровня.
                call = (j["attachments"] as? JsonObject)?.get("call") as? JsonObject
                    ?: j["call"] as? JsonObject,
            )
        }
    }
}
