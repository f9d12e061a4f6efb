package ru.garsario.garsario.feature.chats.ui.games

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Returns null when the key is missing, holds an object or array, or holds a non-string primitive
 * such as a number, boolean or JSON null.
 */
fun JsonObject.text(key: String): String? {
    val value = this[key] as? JsonPrimitive ?: return null
    return value.takeIf(JsonPrimitive::isString)?.content
}

fun JsonObject.number(key: String): Int? {
    return (this[key] as? JsonPrimitive)?.intOrNull
}

fun JsonObject.objects(key: String): List<JsonObject> {
    // A missing or non-array value gives an empty list; non-object elements are dropped.
    return (this[key] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
}

fun JsonObject.objectAt(key: String): JsonObject {
    // Never null; a missing or non-object value becomes an empty object.
    return this[key] as? JsonObject ?: JsonObject(emptyMap())
}
