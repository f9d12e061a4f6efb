/*
 * Builds the detail view of one event from the raw JSON returned by the details endpoint, reading
 * each field through the shared section helpers. Absent optional fields stay null, a missing title
 * becomes empty and a missing creator gets a placeholder name.
 */
package ru.garsario.garsario.feature.events.data

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.feature.events.common.sectionInstant
import ru.garsario.garsario.feature.events.common.sectionString

/**
 * Детали события (`GET /events/:id/details`) — описание, место, окно и список
 * участников с их собственным `rsvp`.
 * Без `startsAt` в JSON берётся `now`, как у [FamilyEvent].
 */
data class EventDetails(
    val id: String,
    val title: String,
    val description: String? = null,
    val location: String? = null,
    val startsAt: Instant,
    val endsAt: Instant? = null,
    val familyName: String? = null,
    val creatorName: String,
    val createdAt: Instant? = null,
    val participants: List<EventParticipantInfo> = emptyList(),
) {
    companion object {
        /**
         * now is used only as the startsAt value when sectionInstant returns null for that field.
         */
        fun fromJson(j: JsonObject, now: Instant = Instant.now()): EventDetails {
            // Throws IllegalStateException when id is absent; no other field stops parsing.
            val id = checkNotNull(sectionString(j, "id")) { "мероприятие без id" }
            // A missing or non-array "participants" gives an empty list, and non-object elements
            // are skipped: [{"name":"A"}, 5] yields one participant whose rsvp defaults to
            // Rsvp.Going.key.
            val participants = (j["participants"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonObject)?.let(EventParticipantInfo::fromJson) }
            return EventDetails(
                id = id,
                title = sectionString(j, "title").orEmpty(),
                description = sectionString(j, "description"),
                location = sectionString(j, "location"),
                startsAt = sectionInstant(j, "startsAt") ?: now,
                endsAt = sectionInstant(j, "endsAt"),
                familyName = sectionString(j, "familyName"),
                creatorName = sectionString(j, "creatorName") ?: "Участник",
                createdAt = sectionInstant(j, "createdAt"),
                participants = participants,
            )
        }
    }
}
