/*
 * Reads typed values out of JSON objects, returning null or a fallback instead of throwing when a
 * key is missing or has the wrong type.
 */
@file:JvmName("ChannelsApiKt")

package ru.garsario.garsario.feature.channels

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Numbers, booleans and JSON null give null here, not their text.
 */
fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

fun JsonObject.bool(key: String, fallback: Boolean = false): Boolean =
    (this[key] as? JsonPrimitive)?.booleanOrNull ?: fallback
