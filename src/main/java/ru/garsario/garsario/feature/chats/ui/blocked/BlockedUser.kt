/*
 * Turns one blocked-user JSON object into a BlockedUser, or null without a string id.
 */
package ru.garsario.garsario.feature.chats.ui.blocked

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class BlockedUser(val userId: String, val name: String, val avatarUrl: String?) {
    companion object {
        fun fromJson(j: JsonObject): BlockedUser? {
            // Prefers "userId" over "id"; {"id":"42"} gives id 42 and the placeholder name, but a
            // numeric id rejects the entry.
            val id = j.str("userId") ?: j.str("id") ?: return null
            return BlockedUser(id, j.str("name").orEmpty().ifBlank { "Без имени" }, j.str("avatarUrl"))
        }

        private fun JsonObject.str(name: String): String? =
            (get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content
    }
}
