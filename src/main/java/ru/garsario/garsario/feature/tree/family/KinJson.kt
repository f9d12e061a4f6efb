package ru.garsario.garsario.feature.tree.family

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// Чтение полей JSON с учётом типа значения.

internal fun JsonObject.kinString(key: String): String = kinStringOrNull(key) ?: ""

/**
 * Arrays and objects come back as their JSON text, not null. Only a missing key or JSON null gives
 * null.
 */
internal fun JsonObject.kinStringOrNull(key: String): String? = when (val v = this[key]) {
    null, is JsonNull -> null
    is JsonPrimitive -> v.content
    else -> v.toString()
}

/** Истина только для нативного boolean true; строки не считаются. */
internal fun JsonObject.kinIsTrue(key: String): Boolean =
    (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.content == "true"

/** Ложь только для нативного boolean false; всё остальное (в т.ч. отсутствие) — истина. */
internal fun JsonObject.kinIsNotFalse(key: String): Boolean =
    (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.content != "false"

/**
 * Double.toInt truncates toward zero and clamps, e.g. 2.9 gives 2 and 1e12 gives Int.MAX_VALUE.
 */
internal fun JsonObject.kinInt(key: String): Int? = kinNumber(this[key])?.toInt()

internal fun JsonObject.kinDouble(key: String): Double? = kinNumber(this[key])

/**
 * Only unquoted numbers count. A quoted "5", a boolean or NaN gives null.
 */
private fun kinNumber(v: JsonElement?): Double? {
    val p = v as? JsonPrimitive ?: return null
    if (p.isString || p is JsonNull) return null
    return p.content.toDoubleOrNull()?.takeIf { !it.isNaN() }
}

/** Неизвестные поля как есть (extra round-trip). */
internal fun JsonObject.kinExtras(known: Set<String>): JsonObject = buildJsonObject {
    for ((k, v) in this@kinExtras) if (k !in known) put(k, v)
}

// The same readers in the (object, key) form KinTree and KinMatch call them with.
@JvmName("kinStringOf")
internal fun kinString(j: JsonObject, key: String): String = j.kinString(key)

@JvmName("kinStringOrNullOf")
internal fun kinStringOrNull(j: JsonObject, key: String): String? = j.kinStringOrNull(key)

@JvmName("kinIsTrueOf")
internal fun kinIsTrue(j: JsonObject, key: String): Boolean = j.kinIsTrue(key)

@JvmName("kinExtrasOf")
internal fun kinExtras(j: JsonObject, known: Set<String>): JsonObject = j.kinExtras(known)
