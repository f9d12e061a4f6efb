/*
 * Parses one poll option from JSON, and parses its voter list element by element through
 * PollVoter.fromJson.
 */
package ru.garsario.garsario.feature.voting.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.feature.events.common.sectionInt
import ru.garsario.garsario.feature.events.common.sectionString

/** Вариант голосования; voters — null, если сервер их не прислал. */
data class PollOption(
    val id: String,
    val text: String,
    val count: Int,
    val voters: List<PollVoter>? = null,
) {
    companion object {
        /**
         * A missing id throws IllegalStateException, and count defaults to 0. voters stays null
         * when the key is absent or not an array, so "voters": [] gives an empty list rather than
         * null.
         */
        fun fromJson(j: JsonObject): PollOption = PollOption(
            id = j.sectionString("id") ?: error("вариант без id"),
            text = j.sectionString("text").orEmpty(),
            count = j.sectionInt("count") ?: 0,
            voters = (j["voters"] as? JsonArray)
                ?.mapNotNull { (it as? JsonObject)?.let(PollVoter::fromJson) },
        )
    }
}
