@file:JvmName("CallSignalsKt")

package ru.garsario.garsario.core.calls.engine

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** String-поле (строковый примитив) или null. */
fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/** Примитив как текст, прочее — JSON-строкой; null для отсутствующего поля и JsonNull. */
fun JsonObject.text(key: String): String? = when (val value = this[key]) {
    // JsonNull is also a JsonPrimitive, so it must match here first or its content would come back
    // as "null".
    null, JsonNull -> null
    is JsonPrimitive -> value.content
    else -> value.toString()
}

/** Только не-строковый примитив `true`; строка "true" и числа не считаются. */
fun JsonObject.isTrue(key: String): Boolean {
    val p = this[key] as? JsonPrimitive ?: return false
    return !p.isString && p.content == "true"
}

/** Целое из числового примитива; строка → null. Дробное усекаем (toInt). */
fun JsonObject.int(key: String): Int? {
    val p = this[key] as? JsonPrimitive ?: return null
    // Non-integral or oversized numbers go through the double parse, e.g. 3.9 gives 3 and
    // 3000000000 saturates to Int.MAX_VALUE; true gives null.
    return if (p.isString) null else p.content.toIntOrNull() ?: p.content.toDoubleOrNull()?.toInt()
}

/** Вложенный JSON-объект или null. */
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/** Вложенный JSON-массив или null (при не-массиве). */
fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray
