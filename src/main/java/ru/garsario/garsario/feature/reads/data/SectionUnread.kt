package ru.garsario.garsario.feature.reads.data

import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.feature.events.common.sectionInt

/** What the user has not yet seen in each section (`GET reads/unread`), keyed as the sections' SECTION_KEY. */
data class SectionUnread(val events: Int = 0, val announcements: Int = 0, val voting: Int = 0) {
    /** The same counts with [sectionKey]'s set to zero (after the user opened that section). */
    fun seen(sectionKey: String): SectionUnread = when (sectionKey) {
        "events" -> copy(events = 0)
        "announcements" -> copy(announcements = 0)
        "voting" -> copy(voting = 0)
        else -> this
    }

    companion object {
        fun fromJson(j: JsonObject) = SectionUnread(
            events = j.sectionInt("events") ?: 0,
            announcements = j.sectionInt("announcements") ?: 0,
            voting = j.sectionInt("voting") ?: 0,
        )
    }
}
