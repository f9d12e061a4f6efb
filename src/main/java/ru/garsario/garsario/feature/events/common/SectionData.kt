package ru.garsario.garsario.feature.events.common

import java.time.Instant
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.util.HumanDate

// Lenient readers of the sections' raw JSON (events, polls): a missing, null or mistyped field gives
// null (false for sectionTrue). Called both as `j.sectionString("id")` and as `sectionString(j, "id")`.

fun JsonObject.sectionString(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

fun JsonObject.sectionInt(key: String): Int? =
    (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content?.toDoubleOrNull()?.toInt()

fun JsonObject.sectionInstant(key: String): Instant? = HumanDate.parseServerDate(this[key])

fun JsonObject.sectionObject(key: String): JsonObject? = this[key] as? JsonObject

/** True only for a field that is present and JSON null (a missing field is not "null" here). */
fun JsonObject.sectionIsNull(key: String): Boolean = this[key] is JsonNull

fun JsonObject.sectionTrue(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull == true

@JvmName("sectionStringOf") fun sectionString(j: JsonObject, key: String): String? = j.sectionString(key)
@JvmName("sectionIntOf") fun sectionInt(j: JsonObject, key: String): Int? = j.sectionInt(key)
@JvmName("sectionInstantOf") fun sectionInstant(j: JsonObject, key: String): Instant? = j.sectionInstant(key)
@JvmName("sectionObjectOf") fun sectionObject(j: JsonObject, key: String): JsonObject? = j.sectionObject(key)
@JvmName("sectionIsNullOf") fun sectionIsNull(j: JsonObject, key: String): Boolean = j.sectionIsNull(key)

/** The text a section shows for a failed call: the server's `message`, else the network line. */
fun Throwable.humanError(): String = ApiErrors.message(this)

@JvmName("humanErrorOf") fun humanError(t: Throwable): String = t.humanError()
