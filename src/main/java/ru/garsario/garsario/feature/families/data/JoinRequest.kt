/*
 * Model of a join request that keeps the applicant's user object as raw JSON. The applicant
 * getters read from that object again on every access.
 */
package ru.garsario.garsario.feature.families.data

import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.util.Names

/** Заявка на вступление. */
data class JoinRequest(
    val id: String,
    val status: String,
    val message: String?,
    val user: JsonObject,
) {
    /** Полное ФИО: Фамилия Имя Отчество / девичья (см. [Names]). */
    val applicantName: String?
        get() = Names.composeFullName(
            user.s("lastName"), user.s("firstName"), user.s("middleName"), user.s("maidenName"),
        )

    /**
     * The login falls back to an empty string. The other applicant fields stay null when they are
     * absent or not strings.
     */
    val applicantLogin: String get() = user.s("login").orEmpty()
    val applicantAvatarUrl: String? get() = user.s("avatarUrl")
    val applicantId: String? get() = user.s("id")
    val applicantFirstName: String? get() = user.s("firstName")
    val applicantLastName: String? get() = user.s("lastName")

    companion object {
        // A missing id throws, and a missing status defaults to pending. A missing or non-object
        // user becomes an empty object, so every applicant getter then yields null or an empty
        // string.
        fun fromJson(j: JsonObject): JoinRequest = JoinRequest(
            id = j.s("id") ?: error("заявка без id"),
            status = j.s("status") ?: "pending",
            message = j.s("message"),
            user = (j["user"] as? JsonObject) ?: JsonObject(emptyMap()),
        )
    }
}
