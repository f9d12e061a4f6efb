/*
 * Keeps the tree and sidebar settings and maps them to and from a JSON object. fromJson reads
 * three known keys with defaults and keeps every other key in extra. toJson writes the known keys
 * and then adds the extra ones back, so unknown fields survive a round trip.
 */
package ru.garsario.garsario.feature.tree.family

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Настройки дерева и сайдбара.
 */
data class FamilyPrefs(
    val visibilityKolen: Int = 99,
    val bgUrl: String? = null,
    val bgLighten: Double = 0.3,
    /** Неизвестные/будущие поля — не теряем при round-trip. */
    val extra: JsonObject = KinPerson.EMPTY,
) {
    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        map["visibilityKolen"] = JsonPrimitive(visibilityKolen)
        if (bgUrl != null) map["bgUrl"] = JsonPrimitive(bgUrl)
        map["bgLighten"] = JsonPrimitive(bgLighten)
        // Поля из extra не перезаписывают уже записанные.
        for ((k, v) in extra) if (k !in map) map[k] = v
        return JsonObject(map)
    }

    companion object {
        val KOLEN_OPTIONS = listOf(0, 1, 2, 3, 4, 5, 99)
        const val MAX_LIGHTEN = 0.85

        /**
         * A value stored as a JSON string, such as "3", is not read as a number and falls back to
         * the default, and a fractional 2.7 becomes 2.
         */
        fun fromJson(j: JsonObject) = FamilyPrefs(
            visibilityKolen = j.kinInt("visibilityKolen") ?: 99,
            bgUrl = j.kinStringOrNull("bgUrl"),
            bgLighten = j.kinDouble("bgLighten") ?: 0.3,
            extra = j.kinExtras(setOf("visibilityKolen", "bgUrl", "bgLighten")),
        )
    }
}
