/*
 * Converts the cancelled-calls map to and from a JSON object string with the shared xionJson
 * instance, so the store can keep it in one preference value.
 */
@file:JvmName("IncomingCallStoreKt")

package ru.garsario.garsario.feature.calls.incoming

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.api.xionJson

/** Cancelled calls map ↔ JSON object; entries whose value is not a number are skipped on decode. */
internal fun encodeCancelled(map: Map<String, Long>): String =
    xionJson.encodeToString(JsonObject.serializer(), buildJsonObject { map.forEach { (k, v) -> put(k, v) } })

internal fun decodeCancelled(raw: String?): Map<String, Long> {
    if (raw.isNullOrEmpty()) return emptyMap()
    // Malformed JSON, or a top-level value that is not an object such as an array, gives an empty
    // map instead of throwing.
    val obj = try { xionJson.parseToJsonElement(raw) as? JsonObject } catch (e: Exception) { null } ?: return emptyMap()
    // Example: {"a":5,"b":"7","c":"x"} decodes to a=5 and b=7, and c is dropped.
    return obj.mapNotNull { (k, v) ->
        (v as? JsonPrimitive)?.content?.toLongOrNull()?.let { k to it }
    }.toMap()
}
