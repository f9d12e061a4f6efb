/*
 * Decodes one calls-log page from JSON, giving every entry the same `now` and tolerating absent or
 * mistyped fields.
 */
package ru.garsario.garsario.feature.calls.log

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * One page of the calls log decoded from JSON; `missedUnseen` is read leniently
 * through `doubleOrNull`.
 */
data class CallsLogPage(
    val items: List<CallLogEntry>,
    val nextBefore: String?,
    val missedUnseen: Int?,
) {
    companion object {
        fun fromJson(j: JsonObject, now: Instant = Instant.now()): CallsLogPage {
            // A missing or non-array items field gives an empty list; non-object elements and null
            // results are dropped.
            val items = ((j["items"] as? JsonArray) ?: emptyList<JsonElement>())
                .mapNotNull { (it as? JsonObject)?.let { o -> CallLogEntry.fromJson(o, now) } }
            // A value like 3.7 truncates to 3.
            val missed = (j["missedUnseen"] as? JsonPrimitive)?.doubleOrNull?.toInt()
            // An empty cursor becomes null, like an absent one.
            return CallsLogPage(items, j.str("nextBefore")?.takeIf { it.isNotEmpty() }, missed)
        }
    }
}
