/*
 * Keeps the recent global searches as JSON objects in a disk cache, passing an owner captured from
 * the token storage to every read and write. add captures the owner, then under the mutex rereads
 * the list, merges the entry through boundedRecents093 and writes it back. Because the store is a
 * singleton, concurrent adds do not overwrite each other. read does not lock, and caps the result
 * at 12 entries.
 */
package ru.garsario.garsario.ui.search

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.cache.JsonDiskCache

private const val GLOBAL_SEARCH_093_RECENTS_LIMIT = 12
private const val GLOBAL_SEARCH_093_RECENT_QUERY_MAX_LENGTH = 200

@Singleton
class GlobalSearch093RecentStore @Inject constructor(
    private val disk: JsonDiskCache,
    private val tokens: TokenStorage,
) {
    private val mutex = Mutex()
    private val key = "global_search_recent093"

    suspend fun read(): List<GlobalSearch093Recent> {
        val owner = disk.captureOwner084(tokens)
        val raw = disk.readObjectsCaptured084(key, owner).orEmpty()
        // Records that decode rejects are dropped before the 12-item cap, so a bad record does not
        // take a slot.
        return raw.mapNotNull(::decode).take(GLOBAL_SEARCH_093_RECENTS_LIMIT)
    }

    suspend fun add(entry: GlobalSearch093Recent) {
        val owner = disk.captureOwner084(tokens)
        mutex.withLock {
            // The owner is captured before waiting on the mutex and checked here with
            // requireCurrent, before any read or write happens.
            owner.requireCurrent()
            val current = disk.readObjectsCaptured084(key, owner).orEmpty().mapNotNull(::decode)
            val merged = boundedRecents093(current, entry)
            disk.writeObjectsCaptured084(key, merged.map(::encode), owner)
        }
    }

    suspend fun clear() {
        val owner = disk.captureOwner084(tokens)
        mutex.withLock {
            disk.writeObjectsCaptured084(key, emptyList(), owner)
        }
    }

    private fun decode(value: JsonObject): GlobalSearch093Recent? {
        // The query must be a JSON string: a number or null rejects the whole entry. Longer text
        // is cut to 200 characters.
        val query = (value["query"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.take(GLOBAL_SEARCH_093_RECENT_QUERY_MAX_LENGTH) ?: return null
        val chatId = (value["chatId"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf(String::isNotBlank)
        // An entry with a blank query is kept only if it carries a non-blank chat id.
        return GlobalSearch093Recent(query = query, chatId = chatId).takeIf { it.query.isNotBlank() || it.chatId != null }
    }

    private fun encode(value: GlobalSearch093Recent): JsonObject = buildJsonObject {
        put("query", value.query)
        if (value.chatId != null) put("chatId", value.chatId)
    }
}

internal fun boundedRecents093(
    previous: List<GlobalSearch093Recent>,
    entry: GlobalSearch093Recent,
): List<GlobalSearch093Recent> {
    // Example: query "  cats  " with chatId "" becomes query "cats" and chatId null. Any stored
    // "cats"/null entry is removed, and the new one goes to the front.
    val next = entry.copy(
        query = entry.query.trim().take(GLOBAL_SEARCH_093_RECENT_QUERY_MAX_LENGTH),
        chatId = entry.chatId?.takeIf(String::isNotBlank),
    )
    // With nothing to record, the old list is returned unchanged, still capped at 12.
    if (next.query.isBlank() && next.chatId == null) return previous.take(GLOBAL_SEARCH_093_RECENTS_LIMIT)
    return (listOf(next) + previous.filterNot { it.query == next.query && it.chatId == next.chatId })
        .take(GLOBAL_SEARCH_093_RECENTS_LIMIT)
}
