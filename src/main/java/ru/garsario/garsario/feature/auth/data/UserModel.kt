/*
 * Holds a user's profile as a kotlinx-serializable record whose defaults fill absent fields, and
 * derives a full name and an object view of the settings.
 */
package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.util.Names

/**
 * Only id lacks a default, so any other field may be missing from the decoded JSON.
 */
@Serializable
data class UserModel(
    val id: String,
    val login: String = "",
    val phone: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val middleName: String? = null,
    val secondName: String? = null,
    val maidenName: String? = null,
    val avatarUrl: String? = null,
    val bio: String? = null,
    val birthDate: String? = null,
    val birthYearOnly: Boolean = false,
    val gender: String = "unspecified",
    val maritalStatus: String = "unspecified",
    val isAdmin: Boolean = false,
    val themeId: String? = null,
    /** Free-form per-user settings JSON. */
    val settings: JsonElement? = null,
    val termsAcceptedVersion: String? = null,
) {
    /**
     * Recomputed on every read; secondName is not passed to composeFullName.
     */
    val fullName: String
        get() = Names.composeFullName(
            lastName, firstName, middleName, maidenName
        )

    /**
     * Null when settings is null or is a JSON array or primitive.
     */
    val settingsObject: JsonObject? get() = settings as? JsonObject
}
