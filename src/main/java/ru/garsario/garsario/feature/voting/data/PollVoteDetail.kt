/*
 * Maps a JSON object describing one poll vote into a typed record. It puts placeholder display
 * text in place of a user name or option text whose lookup yields null.
 */
package ru.garsario.garsario.feature.voting.data

import java.time.Instant

import kotlinx.serialization.json.JsonObject

import ru.garsario.garsario.feature.events.common.sectionInstant
import ru.garsario.garsario.feature.events.common.sectionString

data class PollVoteDetail(
    val userName: String,
    val optionText: String,
    val createdAt: Instant?,
) {
    companion object {
        fun fromJson(j: JsonObject) = PollVoteDetail(
            userName   = j.sectionString("userName")   ?: "Участник",
            optionText = j.sectionString("optionText") ?: "—",
            createdAt  = j.sectionInstant("createdAt"),
        )
    }
}
