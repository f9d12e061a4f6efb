/*
 * Model of one family built from a server JSON object, with status driving the two derived flags.
 */
package ru.garsario.garsario.feature.families.data

import kotlinx.serialization.json.JsonObject

/** Семейство. */
data class Family(
    val id: String,
    val name: String,
    val slug: String,
    val description: String? = null,
    val avatarUrl: String? = null,
    val membersCount: Int = 0,
    /** Статус (например, pending или rejected). */
    val status: String? = null,
) {
    /** true — статус pending, ждёт решения. */
    val isAwaitingApproval: Boolean get() = status == "pending"

    /** true — статус rejected. */
    val isRejected: Boolean get() = status == "rejected"

    companion object {
        /**
         * Only id is required, and a missing or non-string id throws IllegalStateException. Name
         * and slug fall back to empty strings. For example, {id:"a", _count:{memberships:3}} gives
         * name "", slug "" and membersCount 3.
         */
        fun fromJson(j: JsonObject): Family = Family(
            id = j.s("id") ?: error("семейство без id"),
            name = j.s("name").orEmpty(),
            slug = j.s("slug").orEmpty(),
            description = j.s("description"),
            avatarUrl = j.s("avatarUrl"),
            membersCount = j.count("memberships"),
            status = j.s("status"),
        )
    }
}
