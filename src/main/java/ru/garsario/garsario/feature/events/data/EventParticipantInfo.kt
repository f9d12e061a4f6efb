package ru.garsario.garsario.feature.events.data

import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.feature.events.common.sectionString

/** Участник события с его ответом. */
data class EventParticipantInfo(
    val name: String,
    /** key RSVP ([Rsvp.key]); по умолчанию [Rsvp.Going]. */
    val rsvp: String,
) {
    /**
     * Both fields have fallbacks, so participant parsing never fails. A missing rsvp counts as
     * Going, not as unanswered.
     */
    companion object {
        fun fromJson(j: JsonObject): EventParticipantInfo = EventParticipantInfo(
            name = sectionString(j, "name") ?: "Участник",
            rsvp = sectionString(j, "rsvp") ?: Rsvp.Going.key,
        )
    }
}
