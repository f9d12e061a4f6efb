/*
 * Turns a public profile card JSON into screen person data, keeping only a non-blank avatar and a
 * nullable female flag; name stays null, so withPeople keeps the peer's existing name.
 */
package ru.garsario.garsario.feature.calls.screen

import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.feature.profile.data.PublicCard

/** Лицо для экрана: аватар, пол и имя. */
data class CallPerson(val avatarUrl: String? = null, val female: Boolean? = null, val name: String? = null) {
    companion object {
        fun fromCard(j: JsonObject): CallPerson {
            val card = PublicCard.fromJson(j)
            return CallPerson(
                avatarUrl = card.avatarUrl?.takeIf { it.isNotBlank() },
                female = femaleOf(card.gender),
            )
        }

        /**
         * Only exact "female" or "male" match; any other string, or null, gives null, meaning
         * unknown.
         */
        fun femaleOf(gender: String?): Boolean? = when (gender) {
            "female" -> true
            "male" -> false
            else -> null
        }
    }
}
