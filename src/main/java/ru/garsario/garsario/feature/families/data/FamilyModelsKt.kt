/*
 * JSON accessors shared by the family models, returning null or 0 instead of throwing on
 * unexpected shapes.
 */
@file:JvmName("FamilyModelsKt")

package ru.garsario.garsario.feature.families.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Returns the content only for a string primitive. Numbers, booleans, JSON null, objects and
 * missing keys all give null.
 */
fun JsonObject.s(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/** Число из вложенного объекта `_count`, иначе 0. */
internal fun JsonObject.count(key: String): Int =
    ((this["_count"] as? JsonObject)?.get(key) as? JsonPrimitive)?.intOrNull ?: 0
