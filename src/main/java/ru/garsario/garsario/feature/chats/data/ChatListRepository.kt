package ru.garsario.garsario.feature.chats.data

import java.time.Instant

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Pure helpers for [ChatListRepository]. */

/**
 * Payload → `(chatId, clearedAt.toEpochMilli?)` (null = no clearedAt); null when the payload is not an
 * object with a string `chatId`.
 */
internal fun memberUpdate(data: JsonElement?): Pair<String, Long?>? {
    val o = data as? JsonObject ?: return null
    // A numeric or JSON-null chatId fails isString, so the whole payload yields null.
    val id = (o["chatId"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
    // The second value is null whenever parseServerTime gives no time for clearedAt.
    return id to parseServerTime(o["clearedAt"])?.toEpochMilli()
}

/** True when [c] has a last status that is not yet `"read"`, so its delivery tick may still advance. */
internal fun tickMayChange(c: ChatSummary?): Boolean = c?.lastStatus != null && c.lastStatus != "read"
