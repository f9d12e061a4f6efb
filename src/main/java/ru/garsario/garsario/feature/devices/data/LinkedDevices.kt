package ru.garsario.garsario.feature.devices.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * String field helper shared by the linked-device types and [DeviceLinkRules]. Lenient: a missing
 * key, JSON null, an empty string, or a non-primitive value reads as null instead of throwing.
 */
internal fun JsonObject.str(key: String): String? {
    val prim = this[key] as? JsonPrimitive ?: return null
    // An empty string reads as null like a missing key, so callers never receive "".
    return prim.contentOrNull?.takeIf { it.isNotEmpty() }
}
