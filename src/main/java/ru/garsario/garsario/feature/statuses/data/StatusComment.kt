/*
 * Holds one comment on a status, built from a server JSON object.
 */
package ru.garsario.garsario.feature.statuses.data

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.util.HumanDate

/** Комментарий к статусу. */
data class StatusComment(
    val id: String,
    val text: String,
    val author: StatusAuthor,
    val createdAt: Instant? = null,
) {
    companion object {
        /**
         * Missing id or text become empty strings; an absent or non-object "author" reaches
         * StatusAuthor.fromJson as null, and createdAt is parsed by HumanDate.
         */
        fun fromJson(j: JsonObject): StatusComment = StatusComment(
            id = j.text("id") ?: "",
            text = j.text("text") ?: "",
            author = StatusAuthor.fromJson(j["author"] as? JsonObject),
            createdAt = HumanDate.parseServerDate(j["createdAt"]),
        )
    }
}
