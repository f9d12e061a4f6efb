/*
 * Decodes a chat members response into the caller's role and a list of members, skipping malformed
 * entries and filling display names through a chain of fallbacks.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import ru.garsario.garsario.core.util.Names

data class ChatMembers(val myRole: String?, val members: List<ChatMember>) {
    companion object {
        fun fromJson(j: JsonObject): ChatMembers {
            // A missing or non-array members field yields an empty list; entries that are not
            // objects or lack an id are dropped.
            val members = (j["members"] as? JsonArray)?.mapNotNull {
                val o = it as? JsonObject ?: return@mapNotNull null
                val id = o.str("id") ?: return@mapNotNull null
                val composed = Names.composeFullName(
                    lastName = o.str("lastName"), firstName = o.str("firstName"),
                    middleName = o.str("middleName"), maidenName = o.str("maidenName"),
                )
                // The name takes a non-blank name field, else a non-blank composed full name, else
                // the login, else a fixed placeholder label.
                ChatMember(
                    id = id,
                    name = o.str("name")?.takeIf { it.isNotBlank() } ?: composed.takeIf { it.isNotBlank() }
                        ?: o.str("login") ?: "Участник",
                    firstName = o.str("firstName"),
                    lastName = o.str("lastName"),
                    avatarUrl = o.str("avatarUrl"),
                    login = o.str("login"),
                    role = o.str("role") ?: "member",
                    // Only an explicit "false" denies access.
                    canAccess = (o["canAccess"] as? JsonPrimitive)?.content != "false",
                )
            } ?: emptyList()
            return ChatMembers(myRole = j.str("myRole"), members = members)
        }
    }
}
