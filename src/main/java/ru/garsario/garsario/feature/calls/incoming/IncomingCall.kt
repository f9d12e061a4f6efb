/*
 * Models an incoming call and converts it to and from JSON. parseOngoing and parseCancelled turn
 * loosely typed push payloads into events, while encodeCall and decodeCall round-trip an
 * IncomingCall through a string using the same key names. All reads go through the private str and
 * flag helpers, which return null or false instead of throwing on missing keys, JSON nulls and
 * non-primitive values. A call without a roomId is rejected, but parseCancelled returns an event
 * for any JSON object.
 */
package ru.garsario.garsario.feature.calls.incoming

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.push.PushParser

/** Модель входящего вызова. [key] — callId, с фолбэком на roomId, если callId пуст. */
data class IncomingCall(
    val roomId: String,
    val callId: String,
    val callerName: String,
    val video: Boolean,
    val receivedAt: Long,
    /** Id звонящего. */
    val callerId: String? = null,
    /** Адрес аватара звонящего. */
    val callerAvatarUrl: String? = null,
) {
    /**
     * Example: callId "" and roomId "r1" give key "r1" and hasSession false; a callId equal to
     * roomId also counts as having no session.
     */
    val key: String get() = callId.ifEmpty { roomId }

    /** Есть настоящий call-id (а не фолбэк=roomId). */
    val hasSession: Boolean get() = callId.isNotEmpty() && callId != roomId
}

/** Тайм-аут входящего звонка, мс. */
const val INCOMING_TIMEOUT_MS: Long = 45_000L

/** roomId берётся из `chatId`; без него — null. */
fun parseOngoing(data: JsonElement?): OngoingEvent? {
    val obj = data as? JsonObject ?: return null
    val roomId = obj.str("chatId").orEmpty()
    // An empty chatId is treated like a missing one, and by is normalised the same way so that an
    // empty string becomes null.
    if (roomId.isEmpty()) return null
    return OngoingEvent(
        chatId = roomId,
        by = obj.str("by")?.takeIf { it.isNotEmpty() },
        callerName = PushParser.callerName(obj.str("name")),
        video = obj.flag("video"),
        callId = obj.str("callId").orEmpty(),
        waiting = obj.flag("waiting"),
        callerAvatarUrl = obj.str("callerAvatarUrl") ?: obj.str("avatarUrl"),
    )
}

/** roomId — из `roomId`, иначе из `chatId`; без `callId` берётся roomId. */
fun parseCancelled(data: JsonElement?): CancelEvent? {
    val obj = data as? JsonObject ?: return null
    // If roomId and chatId are both missing or empty, roomId becomes "", and so does callId,
    // because the callId fallback copies roomId.
    val roomId = obj.str("roomId")?.takeIf { it.isNotEmpty() } ?: obj.str("chatId").orEmpty()
    return CancelEvent(roomId = roomId, callId = obj.str("callId")?.takeIf { it.isNotEmpty() } ?: roomId)
}

/** [IncomingCall] в JSON-строку. */
fun encodeCall(call: IncomingCall): String = xionJson.encodeToString(
    JsonObject.serializer(),
    buildJsonObject {
        put("roomId", call.roomId)
        put("callId", call.callId)
        put("callerName", call.callerName)
        put("video", call.video)
        // receivedAt is written under "ts", the key decodeCall reads back. Optional fields are
        // left out rather than written as null.
        put("ts", call.receivedAt)
        call.callerId?.let { put("callerId", it) }
        call.callerAvatarUrl?.let { put("callerAvatarUrl", it) }
    },
)

fun decodeCall(raw: String?): IncomingCall? {
    if (raw.isNullOrEmpty()) return null
    // Malformed JSON and a top level that is not an object both yield null instead of an
    // exception.
    val obj = try {
        xionJson.parseToJsonElement(raw) as? JsonObject
    } catch (e: Exception) {
        null
    } ?: return null
    val roomId = obj.str("roomId").orEmpty()
    if (roomId.isEmpty()) return null
    return IncomingCall(
        roomId = roomId,
        callId = obj.str("callId").orEmpty(),
        callerName = PushParser.callerName(obj.str("callerName")),
        video = obj.flag("video"),
        receivedAt = (obj["ts"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L,
        callerId = obj.str("callerId"),
        callerAvatarUrl = obj.str("callerAvatarUrl"),
    )
}

private fun JsonObject.str(key: String): String? {
    val element = this[key] ?: return null
    // Objects and arrays also give null. Numbers and booleans come back as their text, e.g. 5
    // becomes "5".
    return if (element is JsonNull) null else (element as? JsonPrimitive)?.content
}

private fun JsonObject.flag(key: String): Boolean {
    val primitive = this[key] as? JsonPrimitive ?: return false
    // Accepts a JSON boolean or the string "true"; any other value, such as "1" or "yes", counts
    // as false.
    return primitive.booleanOrNull ?: (primitive.content == "true")
}
