/*
 * Models a channel as seen by the current user and builds it from a JSON object. parse reads each
 * field through the string and bool helpers, filling in defaults, and throws only through error
 * when id is absent. The role string drives the publishing and ownership flags.
 */
package ru.garsario.garsario.feature.channels

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * HeonChannel — канал garsario.
 *
 * Хранит идентификатор, название, описание, аватар и набор
 * разрешений для текущего пользователя.
 */
data class HeonChannel(
    val id: String,
    val name: String,
    val slug: String,
    val description: String,
    val avatarUrl: String?,
    val subscribed: Boolean,
    val role: String?,              // публиковать могут только "owner" и "admin"
    val subscribers: Int,
    val commentsEnabled: Boolean,
    val likesEnabled: Boolean,
    val muted: Boolean = false,
    val weather: ChannelWeather? = null,
) {
    /**
     * A null role or any other role gives false, so an owner can always publish.
     */
    val canPublish: Boolean get() = role == "owner" || role == "admin"
    val owner: Boolean get() = role == "owner"

    companion object {
        fun parse(j: JsonObject): HeonChannel {
            // {"_count":{"members":5}} gives 5, while a missing _count, a non-primitive members
            // value or a non-integer value gives 0.
            val count = (j["_count"] as? JsonObject)?.get("members")
                ?.let { it as? JsonPrimitive }?.intOrNull ?: 0
            // commentsEnabled and likesEnabled default to true, and subscribed and muted to false.
            // The id argument is evaluated first, so a channel without an id fails before weather
            // is parsed.
            return HeonChannel(
                id = j.string("id") ?: error("Канал без id"),
                name = j.string("name").orEmpty(),
                slug = j.string("slug").orEmpty(),
                description = j.string("description").orEmpty(),
                avatarUrl = j.string("avatarUrl"),
                subscribed = j.bool("subscribed", false),
                role = j.string("role"),
                subscribers = count,
                commentsEnabled = j.bool("commentsEnabled", true),
                likesEnabled = j.bool("likesEnabled", true),
                muted = j.bool("muted", false),
                weather = ChannelWeather.parse(j["weather"] as? JsonObject, j.string("id").orEmpty()),
            )
        }
    }
}
