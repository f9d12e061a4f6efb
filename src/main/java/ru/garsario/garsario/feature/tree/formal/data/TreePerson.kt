/*
 * Represents one tree member parsed from JSON, with derived label and death flag. fromJson
 * requires a string id and fills absent fields with empty names, unspecified gender, false
 * birthYearOnly or nulls; both dates go through the same Names.parseBirthDate call.
 */
package ru.garsario.garsario.feature.tree.formal.data

import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import ru.garsario.garsario.core.util.Names

/** Узел древа. */
data class TreePerson(
    val id: String,
    val firstName: String,
    val lastName: String,
    val middleName: String? = null,
    val maidenName: String? = null,
    val gender: String = "unspecified",
    val birthDate: LocalDate? = null,
    val birthYearOnly: Boolean = false,
    val deathDate: LocalDate? = null,        // не null ⇒ покоится
    val avatarUrl: String? = null,           // фото
    val bio: String? = null,
    val userId: String? = null               // не null — узел слинкован с аккаунтом
) {
    /**
     * Two-line label: first name, a newline, then last name; since fromJson turns missing names
     * into empty strings, either line may be blank.
     */
    val shortName get() = "$firstName\n$lastName"
    val isDeceased get() = deathDate != null

    companion object {
        /**
         * birthYearOnly stays false unless the field is a primitive that reads as true.
         */
        fun fromJson(j: JsonObject) = TreePerson(
            id = j.str("id") ?: error("персона без id"),
            firstName = j.str("firstName") ?: "",
            lastName = j.str("lastName") ?: "",
            middleName = j.str("middleName"),
            maidenName = j.str("maidenName"),
            gender = j.str("gender") ?: "unspecified",
            birthDate = Names.parseBirthDate(j["birthDate"]),
            birthYearOnly = (j["birthYearOnly"] as? JsonPrimitive)?.booleanOrNull ?: false,
            deathDate = Names.parseBirthDate(j["deathDate"]),
            avatarUrl = j.str("avatarUrl"),
            bio = j.str("bio"),
            userId = j.str("userId")
        )
    }
}
