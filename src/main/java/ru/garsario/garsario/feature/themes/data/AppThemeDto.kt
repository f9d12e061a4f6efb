/*
 * Holds one serializable theme entry and projects it to a JSON object carrying only id, name and
 * palette, leaving out both flags.
 */
package ru.garsario.garsario.feature.themes.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Only id is required; any other missing field decodes to its default.
 */
@Serializable
data class AppThemeDto(val id: String, val name: String = "Тема",
                       val isDefault: Boolean = false, val isPreset: Boolean = false,
                       val palette: JsonObject = JsonObject(emptyMap())) {
    /** Приводит к форме { id, name, palette }. */
    fun asThemeJson(): JsonObject = JsonObject(mapOf(
        "id" to JsonPrimitive(id), "name" to JsonPrimitive(name), "palette" to palette))
}
