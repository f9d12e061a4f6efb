/*
 * Fetches announcements, stores the raw JSON on disk under a per-family key and parses it,
 * dropping items that fail to parse. saved reads the last stored list, or null, and create posts
 * the text and parses the server's reply.
 */
package ru.garsario.garsario.feature.announcements.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.cache.JsonDiskCache

@Singleton
class AnnouncementsRepository @Inject constructor(
    private val api: AnnouncementsApi,
    private val disk: JsonDiskCache,
) {
    /**
     * A null familyId uses the key announcements_all.
     */
    private fun diskKey(familyId: String?) = "announcements_" + (familyId ?: "all")

    suspend fun list(familyId: String?): List<Announcement> {
        val raw = api.list(familyId)
        disk.writeObjects(diskKey(familyId), raw)
        return parse(raw)
    }

    suspend fun saved(familyId: String?): List<Announcement>? =
        disk.readObjects(diskKey(familyId))?.let(::parse)

    private fun parse(items: List<JsonObject>) =
        items.mapNotNull { runCatching { Announcement.fromJson(it) }.getOrNull() }

    suspend fun create(text: String, familyId: String?): Announcement {
        val body = buildJsonObject {
            put("text", text)
            familyId?.let { put("familyId", it) }
        }
        // Unlike list, a reply without a string id throws here instead of being skipped.
        return Announcement.fromJson(api.create(body))
    }
}
