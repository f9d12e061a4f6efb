/*
 * Holds one announcement and builds it from a server JSON object. Missing text or author name
 * becomes an empty string, and createdAt is parsed by HumanDate with the current time passed in.
 */
package ru.garsario.garsario.feature.announcements.data

import java.time.Instant
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.util.HumanDate

data class Announcement(
    val id: String,
    val authorName: String,
    val authorAvatar: String? = null,
    val text: String,
    val createdAt: Instant,
    val approved: Boolean = true,
    val authorId: String? = null,
) {
    companion object {
        fun fromJson(j: JsonObject, now: Instant = Instant.now()): Announcement {
            // A missing or non-string id throws IllegalStateException, which the repository's list
            // parsing catches and skips.
            val id = j.str("id") ?: error("объявление без id")
            return Announcement(
                id = id,
                authorName = j.str("authorName") ?: "",
                authorAvatar = j.str("authorAvatar"),
                authorId = j.str("authorId"),
                text = j.str("text") ?: "",
                createdAt = HumanDate.parseServerDateOr(j["createdAt"], now),
                approved = !j.containsKey("approvedAt") ||
                    j["approvedAt"] != null && j["approvedAt"] !is JsonNull,
            )
        }
    }
}
