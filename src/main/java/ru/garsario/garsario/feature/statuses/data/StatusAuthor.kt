package ru.garsario.garsario.feature.statuses.data

import kotlinx.serialization.json.JsonObject

/** The author embedded in a status, as the backend serialises it. Pure display data. */
data class StatusAuthor(
    val id: String,
    val firstName: String = "",
    val middleName: String = "",
    val lastName: String = "",
    val avatarUrl: String? = null,
) {
    /** First, middle and last name joined by spaces, blank parts skipped. */
    val fullName: String
        get() = listOf(firstName, middleName, lastName)
            .filter { it.trim().isNotEmpty() }
            .joinToString(" ")
            .trim()

    /**
     * Falls back only when every name part is blank, e.g. firstName " " with the rest empty gives
     * fullName "" and so UNKNOWN_NAME.
     */
    val displayName: String get() = fullName.ifEmpty { UNKNOWN_NAME }

    /** Short label: first name only. */
    val shortName: String get() = firstName.trim().ifEmpty { UNKNOWN_NAME }

    companion object {
        const val UNKNOWN_NAME = "Участник"

        /**
         * A null object yields an author with an empty id and no names, so it displays as
         * UNKNOWN_NAME; absent text fields become "", but avatarUrl stays null.
         */
        fun fromJson(j: JsonObject?): StatusAuthor = if (j == null) StatusAuthor("") else StatusAuthor(
            id = j.text("id").orEmpty(),
            firstName = j.text("firstName").orEmpty(),
            middleName = j.text("middleName").orEmpty(),
            lastName = j.text("lastName").orEmpty(),
            avatarUrl = j.text("avatarUrl"),
        )
    }
}
