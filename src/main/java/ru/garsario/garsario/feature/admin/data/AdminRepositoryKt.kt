/*
 * Lenient field readers that yield null, false or 0 when a key is missing or holds the wrong kind
 * of value.
 */
@file:JvmName("AdminRepositoryKt")

package ru.garsario.garsario.feature.admin.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

internal fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)
    ?.takeIf { it.isString }?.contentOrNull

/**
 * A quoted "true" counts as a string here, so it reads as false.
 */
internal fun JsonObject.bool(key: String): Boolean =
    (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: false

/**
 * A number with a fraction is cut toward zero, so 3.7 gives 3.
 */
internal fun JsonObject.int(key: String): Int =
    (this[key] as? JsonPrimitive)?.let { (it.longOrNull ?: it.doubleOrNull?.toLong())?.toInt() } ?: 0
