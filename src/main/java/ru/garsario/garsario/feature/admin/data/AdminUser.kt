/*
 * Holds one member's summary for the admin list, parsed from a JSON object, and derives the
 * display name and the line shown under it.
 */
package ru.garsario.garsario.feature.admin.data

import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.util.Names

/** Сводка члена для админ-списка. */
data class AdminUser(
    val id: String,
    val firstName: String = "",
    val lastName: String = "",
    val middleName: String? = null,
    val maidenName: String? = null,
    val login: String = "",
    val avatarUrl: String? = null,
    val isAdmin: Boolean = false,
    val isActive: Boolean = true,
) {
    /**
     * Recomputed on each read from the four name parts through Names.composeFullName; nothing is
     * cached.
     */
    val fullName: String
        get() = Names.composeFullName(lastName, firstName, middleName, maidenName)

    val subtitle: String
        get() = "@$login" + if (isActive) "" else " · заблокирован"

    companion object {
        /**
         * error() throws IllegalStateException when "id" yields null; the other text fields fall
         * back to an empty string or null.
         */
        fun fromJson(j: JsonObject): AdminUser {
            // An absent "isActive" key counts as active, so the member is not shown as blocked.
            return AdminUser(
                id = j.text("id") ?: error("человек без id"),
                firstName = j.text("firstName") ?: "",
                lastName = j.text("lastName") ?: "",
                middleName = j.text("middleName"),
                maidenName = j.text("maidenName"),
                login = j.text("login") ?: "",
                avatarUrl = j.text("avatarUrl"),
                isAdmin = j.bool("isAdmin"),
                isActive = if ("isActive" in j) j.bool("isActive") else true,
            )
        }
    }
}
