package ru.garsario.garsario.feature.statuses.data

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

// Безопасные извлекатели полей JSON.

// Строка: примитив — его содержимое, JsonNull/нет ключа — null, иное — сериализованный JSON.
internal fun JsonObject.text(key: String): String? = when (val el = this[key]) {
    // Objects and arrays come back as their JSON text, not as null.
    null, JsonNull -> null
    is JsonPrimitive -> el.content
    else -> el.toString()
}

// Число (дробное усекается до целого); строка или JsonNull — null.
internal fun JsonObject.number(key: String): Long? {
    val p = this[key] as? JsonPrimitive ?: return null
    // A quoted number such as "5" gives null; a fractional 2.9 gives 2.
    if (p is JsonNull || p.isString) return null
    return p.longOrNull ?: p.doubleOrNull?.toLong()
}

// Булев флаг; строка, JsonNull или иное значение — false.
internal fun JsonObject.flag(key: String): Boolean {
    val p = this[key] as? JsonPrimitive ?: return false
    if (p is JsonNull || p.isString) return false
    // Only the literal true yields true.
    return p.booleanOrNull == true
}
