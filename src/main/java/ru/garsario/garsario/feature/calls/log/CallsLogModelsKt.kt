@file:JvmName("CallsLogModelsKt")

package ru.garsario.garsario.feature.calls.log

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Строковое поле из [JsonObject]: отсутствующее, null или не-примитив дают null.

fun JsonObject.str(key: String): String? {
    val element = this[key] ?: return null
    if (element is JsonNull) return null
    // Numbers and booleans come back as their text, so 5 gives "5". Arrays and objects give null.
    return (element as? JsonPrimitive)?.content
}
