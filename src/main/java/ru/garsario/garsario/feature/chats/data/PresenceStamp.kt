package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** Presence observed locally at [at]. [allowedOnline] holds only when the payload
 * says `online` and is neither `hidden` nor `blockedByMe`. Freshness is measured
 * from the local observation time. */
data class PresenceStamp(val allowedOnline: Boolean, val at: Long) {
    /** True while [now] is not before [at] and less than 35 seconds after it. */
    fun current(now: Long): Boolean = now >= at && now - at < 35_000L
    /**
     * Both conditions hold, e.g. at = 1000: now = 35999 is fresh, now = 36000 is not.
     */
    fun fresh(now: Long): Boolean = allowedOnline && current(now)
    companion object {
        // A missing, non-primitive or non-boolean value counts as false.
        private fun bool(json: JsonObject, key: String): Boolean =
            (json[key] as? JsonPrimitive)?.booleanOrNull == true
        // [at] is the local clock, not a payload time, so server clock skew cannot affect
        // freshness.
        fun parse(json: JsonObject, now: Long): PresenceStamp =
            PresenceStamp(
                allowedOnline = bool(json, "online") && !bool(json, "hidden") && !bool(json, "blockedByMe"),
                at = now,
            )
    }
}
