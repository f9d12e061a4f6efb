/*
 * Validates and decodes one server page of global message search, rejecting any body that does not
 * echo the request it answers. The scope, query and category filter are checked first. Each item
 * is then turned into a hit whose category comes from the filter or from the item's own list, and
 * the cursor is checked last. Every failure throws an exception whose message names the broken
 * field.
 */
package ru.garsario.garsario.ui.search

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.feature.chats.ui.search.MessageSearchHit

internal fun decodeGlobalSearch093(
    body: JsonObject,
    query: String?,
    category: GlobalSearch093Category?,
): GlobalSearch093Page {
    fun string(key: String): String? =
        (body[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
    require(string("scope") == "chat-messages") { "invalid_search093_scope" }
    // A null request query is expected back as an empty string, and the request query is trimmed
    // before comparing.
    require(string("query") == query.orEmpty().trim()) { "invalid_search093_query" }
    val wireCategory = string("category")
    // The echoed category must match the requested one; an absent filter must be an explicit null.
    require(wireCategory == category?.key && (wireCategory != null || body["category"] == JsonNull)) {
        "invalid_search093_category"
    }
    val array = body["items"] as? JsonArray ?: error("invalid_search093_items")
    val hits = array.map { element ->
        val obj = element as? JsonObject ?: error("invalid_search093_hit")
        val id = (obj["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        val chatId = (obj["chatId"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        require(!id.isNullOrBlank() && !chatId.isNullOrBlank()) { "invalid_search093_identity" }
        val date = Instant.parse(
            (obj["createdAt"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?: error("invalid_search093_date"),
        )
        // Unknown keys and non-string entries are dropped, but the array itself must be present.
        val categories = (obj["categories"] as? JsonArray ?: error("invalid_search093_categories"))
            .mapNotNull { raw ->
                (raw as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
                    ?.let { wire -> GlobalSearch093Category.entries.find { it.key == wire } }
            }
        // With a filter set, every hit must be tagged with that category.
        if (category != null) require(category in categories) { "invalid_search093_filter_result" }
        GlobalSearch093Hit(
            message = MessageSearchHit.fromJson(obj, date) ?: error("invalid_search093_hit"),
            category = category ?: categories.firstOrNull(),
        )
    }
    // The key must be present: an absent key reads as Kotlin null, not JsonNull, and fails.
    require(body["nextCursor"] == JsonNull ||
        ((body["nextCursor"] as? JsonPrimitive)?.isString == true)) {
        "invalid_search093_cursor"
    }
    val nextCursor = string("nextCursor")
    require(nextCursor == null || (nextCursor.isNotBlank() && nextCursor.length <= 2048)) {
        "invalid_search093_cursor"
    }
    return GlobalSearch093Page(
        messages = hits,
        nextCursor = nextCursor,
        supportedCategories = GlobalSearch093Category.entries.toSet(),
    )
}
