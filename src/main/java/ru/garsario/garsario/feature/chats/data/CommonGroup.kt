/*
 * Models a group or family record and parses it from JSON, defaulting every field except the id.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.JsonObject

/** A group (or family) parsed from a JSON object. */
public data class CommonGroup(
    val id: String,
    val type: String,
    val title: String,
    val avatarUrl: String? = null,
    val familyId: String? = null,
    val membersCount: Int = 0,
) {
    companion object {
        public fun fromJson(j: JsonObject): CommonGroup? {
            // A missing id rejects the whole object with null rather than producing a group
            // without identity.
            val id = j.str("id") ?: return null
            // Type defaults to "group" and member count to 0; avatar and family id stay null when
            // absent.
            return CommonGroup(
                id = id,
                type = j.str("type") ?: "group",
                // Non-blank: a present-but-empty title falls back too.
                title = j.str("title")?.takeIf { it.isNotBlank() } ?: "Группа",
                avatarUrl = j.str("avatarUrl"),
                familyId = j.str("familyId"),
                membersCount = j.long("membersCount")?.toInt() ?: 0,
            )
        }
    }
}
