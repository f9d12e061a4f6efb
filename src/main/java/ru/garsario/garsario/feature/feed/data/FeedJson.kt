/*
 * Reads typed values from a JSON object by key, giving null for a missing key or an unreadable
 * value.
 */
package ru.garsario.garsario.feature.feed.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
@JvmName("strOf") internal fun str(j: JsonObject, key: String): String? = j.str(key)
internal fun int_(j: JsonObject, key: String): Int? = j.int(key)
internal fun JsonObject.long(key: String): Long? {
    val p = this[key] as? JsonPrimitive ?: return null
    // Accepts numbers or numeric strings: "42" and 42 give 42, 3.9 is truncated to 3, and "3.9"
    // gives null.
    return if (p.isString) p.content.toLongOrNull() else p.longOrNull ?: p.doubleOrNull?.toLong()
}
