package ru.garsario.garsario.feature.channels

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

data class ChannelWeather(
    val updatedAt: Instant,
    val temperature: Double,
    val description: String,
    val symbol: String,
    val wind: Double?,
    val hourly: List<WeatherPoint>,
    val daily: List<WeatherDay>
) {
    /**
     * Stale once older than three hours (3 * 60 * 60 = 10800 s).
     */
    fun stale(now: Instant = Instant.now()): Boolean =
        updatedAt.isBefore(now.minusSeconds(3 * 60 * 60))

    companion object {
        // Any bad cast or parse exception yields null, as does a channelId mismatch or a version
        // other than 1.
        fun parse(raw: JsonObject?, channelId: String): ChannelWeather? = runCatching {
            if (raw == null || raw.string("channelId") != channelId) return null
            if ((raw["version"] as? JsonPrimitive)?.intOrNull != 1) return null
            // A hard cast, so a missing or non-object "current" makes the whole parse return null.
            val current = raw["current"] as JsonObject
            val updatedAt = Instant.parse(raw.string("updatedAt") ?: return null)
            // Reject data stamped more than five minutes in the future
            if (updatedAt.isAfter(Instant.now().plusSeconds(300))) return null
            val temperature = current.number("temperature") ?: return null
            // Keeps at most the first 12 entries, and a malformed entry is dropped without failing
            // the whole parse.
            val hourly = (raw["hourly"] as? JsonArray).orEmpty().take(12).mapNotNull {
                runCatching {
                    val item = it as JsonObject
                    WeatherPoint(
                        Instant.parse(item.string("time") ?: return@runCatching null),
                        item.number("temperature") ?: return@runCatching null,
                        item.string("symbol").orEmpty()
                    )
                }.getOrNull()
            }
            // Keeps at most 7 days, and bad days are skipped the same way.
            val daily = (raw["daily"] as? JsonArray).orEmpty().take(7).mapNotNull {
                runCatching {
                    val item = it as JsonObject
                    WeatherDay(
                        item.string("date") ?: return@runCatching null,
                        item.number("low") ?: return@runCatching null,
                        item.number("high") ?: return@runCatching null,
                        item.string("symbol").orEmpty()
                    )
                }.getOrNull()
            }
            ChannelWeather(
                updatedAt,
                temperature,
                current.string("description").orEmpty(),
                current.string("symbol").orEmpty(),
                current.number("wind"),
                hourly,
                daily
            )
        }.getOrNull()

        // NaN and infinite values count as absent.
        private fun JsonObject.number(key: String): Double? =
            (this[key] as? JsonPrimitive)?.doubleOrNull?.takeIf { it.isFinite() }
    }
}
