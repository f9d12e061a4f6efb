/*
 * Parses a membership record from JSON and turns its role and status strings into flags. A record
 * is usable only when it carries an id and a nested family object. Screens then check canOpen,
 * which holds only for the approved status.
 */
package ru.garsario.garsario.feature.families.data

import kotlinx.serialization.json.JsonObject

/** Запись участия в фамилии; открыть её можно только после одобрения. */
data class Membership(
    val id: String,
    val role: String,
    val status: String,
    val family: Family,
) {
    /**
     * These are exact, case-sensitive string comparisons, so a status such as "Approved" matches
     * none of the flags.
     */
    val isModerator: Boolean get() = role == "moderator"
    val isApproved: Boolean get() = status == "approved"
    val isPending: Boolean get() = status == "pending"
    val isRejected: Boolean get() = status == "rejected"
    val canOpen: Boolean get() = isApproved

    companion object {
        /**
         * A missing id or family throws IllegalStateException, while a missing role becomes "user"
         * and a missing status becomes "pending", so such a record reads as isPending.
         */
        fun fromJson(j: JsonObject) = Membership(
            id = j.s("id")
                ?: throw IllegalStateException("членство без id"),
            role = j.s("role") ?: "user",
            status = j.s("status") ?: "pending",
            family = (j["family"] as? JsonObject)?.let { Family.fromJson(it) }
                ?: throw IllegalStateException("членство без фамилии"),
        )
    }
}
