package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.util.Names

/**
 * A selectable user row. A blank local name counts as absent, so labels fall back to profile
 * fields.
 */
data class UserPick(
    val id: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val middleName: String? = null,
    val maidenName: String? = null,
    val login: String? = null,
    val avatarUrl: String? = null,
    /** Caller-side saved name. Takes precedence over the profile name. */
    val localName: String? = null,
    /** Contact phone; not filled from server JSON. */
    val contactPhone: String? = null,
) {
    /** Short name for chips. */
    val chipLabel: String
        get() = localName?.takeIf(String::isNotBlank) ?: firstName.orEmpty()

    /**
     * Row title: the saved local name, else the composed full name.
     */
    val fullName: String
        get() = localName?.takeIf(String::isNotBlank)
            ?: Names.composeFullName(lastName, firstName, middleName, maidenName)

    /** `@login`, or a bare `@` when login is unknown. */
    val loginLabel: String
        get() = "@${login.orEmpty()}"

    companion object {
        /** Builds a pick from a user JSON object; null when it has no id. */
        fun fromJson(j: JsonObject): UserPick? {
            // A missing id yields null, so callers using mapNotNull drop such records.
            val id = j.text("id") ?: return null
            // localName and contactPhone stay null here. Callers attach localName afterwards.
            return UserPick(
                id,
                j.text("firstName"),
                j.text("lastName"),
                j.text("middleName"),
                j.text("maidenName"),
                j.text("login"),
                j.text("avatarUrl"),
            )
        }
    }
}
