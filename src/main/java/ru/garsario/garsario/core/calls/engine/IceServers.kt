/*
 * Validates an ICE configuration JSON into a list of IceServerSpec and supplies a built-in server
 * list plus load timing constants. parse walks the iceServers array entry by entry and rejects the
 * whole configuration on the first malformed entry, so the result is either a fully checked list
 * or null.
 */
package ru.garsario.garsario.core.calls.engine

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Чистый (без Android-зависимостей) парсинг конфигурации ICE
 *  и запасной набор серверов. */
object IceServers {

    /**
     * Built-in list: two STUN-only entries and one TURN entry with a username and credential, as
     * parse requires of any TURN entry.
     */
    val FALLBACK: List<IceServerSpec> = listOf(
        IceServerSpec(urls = listOf("stun:turn.calls.example:3478")),
        IceServerSpec(urls = listOf("stun:stun.l.google.com:19302")),
        IceServerSpec(
            urls = listOf(
                "turn:turn.calls.example:3478?transport=udp",
                "turn:turn.calls.example:3478?transport=tcp",
                "turns:turn.calls.example:5349",
                "turns:turns.calls.example:443?transport=tcp",
            ),
            username = "turnuser",
            credential = "turnpassword",
        ),
    )

    /** Таймаут загрузки ICE-конфигурации в миллисекундах. */
    const val LOAD_TIMEOUT_MS = 4000L

    /** Задержки префетча ICE-конфигурации в мс. */
    val PREFETCH_DELAYS_MS = listOf(0L, 20_000L, 120_000L)

    /** Проверка и разбор ice-конфигурации. null = конфиг нелегитимен:
     *  некорректные urls, нет ни одного TURN-сервера или у TURN нет учётных данных. */
    fun parse(data: JsonElement): List<IceServerSpec>? {
        if (data !is JsonObject) return null
        // The root must be an object holding a non-empty iceServers array; anything else yields
        // null.
        val list = data["iceServers"] as? JsonArray ?: return null
        if (list.isEmpty()) return null
        val specs = mutableListOf<IceServerSpec>()
        var hasTurn = false
        // forEach is inline, so each return null inside it leaves parse itself: one bad entry
        // discards every entry.
        list.forEach { entry ->
            if (entry !is JsonObject) return null
            // urls may be a single non-blank string, wrapped into a one-element list, or an array
            // whose items must all be non-blank strings.
            val urls = when (val u = entry["urls"]) {
                is JsonPrimitive -> if (u.isString && u.content.isNotBlank()) listOf(u.content) else return null
                is JsonArray -> u.map {
                    if (it is JsonPrimitive && it.isString && it.content.isNotBlank()) it.content else return null
                }
                else -> return null
            }
            if (urls.isEmpty()) return null
            if (urls.any { it.startsWith("turn:") || it.startsWith("turns:") }) {
                hasTurn = true
                val username = (entry["username"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                val credential = (entry["credential"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                // Only string primitives count, so a numeric credential or an empty username
                // rejects the config.
                if (username.isNullOrEmpty() || credential.isNullOrEmpty()) return null
                specs += IceServerSpec(urls, username, credential)
            } else {
                specs += IceServerSpec(urls)
            }
        }
        // A config made only of STUN entries, e.g. two stun: entries, still returns null.
        return if (hasTurn) specs else null
    }
}
