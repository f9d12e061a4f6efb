/*
 * Builds one page of message search results from JSON: each object in items becomes a hit, and
 * every hit gets the same now timestamp; nextBefore is the paging cursor.
 */
package ru.garsario.garsario.feature.chats.ui.search

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Одна страница выдачи с курсором. */
data class SearchPage(
    val items: List<MessageSearchHit>,
    val nextBefore: String?,
) {
    companion object {
        fun fromJson(j: JsonObject, now: Instant = Instant.now()): SearchPage {
            // If items is missing or not an array, the page is empty instead of failing; entries
            // that are not objects, or that the hit parser turns into null, are dropped.
            val items = (j["items"] as? JsonArray)
                ?.mapNotNull { (it as? JsonObject)?.let { o -> MessageSearchHit.fromJson(o, now) } }
                .orEmpty()
            return SearchPage(items, j.str("nextBefore"))
        }
    }
}
