/*
 * Builds the full "who voted how" view of a poll from one JSON object, and hands each vote entry
 * to PollVoteDetail.fromJson.
 */
package ru.garsario.garsario.feature.voting.data

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.feature.events.common.sectionInstant
import ru.garsario.garsario.feature.events.common.sectionInt
import ru.garsario.garsario.feature.events.common.sectionString

/** Детали голосования: полный список «кто как проголосовал». */
data class PollDetails(
    val id: String,
    val question: String,
    val createdAt: Instant? = null,
    val closesAt: Instant? = null,
    val total: Int = 0,
    val votes: List<PollVoteDetail> = emptyList(),
) {
    companion object {
        /**
         * A missing id throws IllegalStateException through error(). A missing question becomes
         * "", and a missing total becomes 0. If votes is absent or not an array, the list is
         * empty. Non-object elements are dropped, but an exception from PollVoteDetail.fromJson is
         * not caught and aborts the whole parse.
         */
        fun fromJson(j: JsonObject): PollDetails = PollDetails(
            id = j.sectionString("id") ?: error("голосование без id"),
            question = j.sectionString("question").orEmpty(),
            createdAt = j.sectionInstant("createdAt"),
            closesAt = j.sectionInstant("closesAt"),
            total = j.sectionInt("total") ?: 0,
            votes = (j["votes"] as? JsonArray)
                ?.mapNotNull { (it as? JsonObject)?.let(PollVoteDetail::fromJson) }
                ?: emptyList(),
        )
    }
}
