package ru.garsario.garsario.feature.safety.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import ru.garsario.garsario.core.util.Names

/**
 * Small JSON accessor shared by the safety VMs / screens: the string value at [key], or null
 * when it is missing or not a JSON string.
 */
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

internal fun JsonObject.personName(): String? {
    // Last name comes first. If the result is blank it falls back to name, then login, and
    // otherwise returns null.
    val full = Names.composeFullName(str("lastName") ?: "", str("firstName") ?: "", str("middleName"), null).trim()
    return full.ifEmpty { str("name") ?: str("login") }
}
