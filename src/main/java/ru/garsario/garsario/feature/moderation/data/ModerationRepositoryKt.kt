/*
 * Reads a JSON field only when it is a string primitive; anything else gives null.
 */
package ru.garsario.garsario.feature.moderation.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
