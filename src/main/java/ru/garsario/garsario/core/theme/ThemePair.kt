package ru.garsario.garsario.core.theme

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A user-set theme as a light + dark [AppPalette] pair; [pick] returns the half
 * matching the requested appearance.
 */
data class ThemePair(
    val key: String,          // stable group key ([AppPalette.family] or "id:"+id)
    val light: AppPalette,
    val dark: AppPalette,
) {
    fun pick(dark: Boolean): AppPalette = if (dark) this.dark else this.light

    /**
     * A null id matches neither half.
     */
    fun contains(themeId: String?): Boolean =
        themeId != null && (light.id == themeId || dark.id == themeId)

    /**
     * Both halves are written in full, and fromJson requires each one to be present.
     */
    fun toJson(): JsonObject = JsonObject(
        mapOf(
            "key" to JsonPrimitive(key),
            "light" to light.toJson(),
            "dark" to dark.toJson(),
        ),
    )

    companion object {
        val Default = ThemePair("emerald", AppPalette.lightDefault, AppPalette.darkDefault)

        /** Grouping key for a palette: shared across its light+dark counterparts. */
        fun keyOf(p: AppPalette): String = p.family ?: "id:${p.id}"

        /** Puts a single palette into its own mode's slot and the default palette into the other. */
        fun single(p: AppPalette): ThemePair =
            if (p.isDark) ThemePair(keyOf(p), AppPalette.lightDefault, p)
            else ThemePair(keyOf(p), p, AppPalette.darkDefault)

        fun fromJson(j: JsonObject): ThemePair? {
            // A missing or unparsable half drops the whole pair rather than substituting a
            // default.
            val light = (j["light"] as? JsonObject)?.let { AppPalette.fromJson(it) } ?: return null
            val dark = (j["dark"] as? JsonObject)?.let { AppPalette.fromJson(it) } ?: return null
            // An absent key is rebuilt from the light half, so it equals keyOf for that palette.
            val key = (j["key"] as? JsonPrimitive)?.contentOrNull ?: keyOf(light)
            return ThemePair(key, light, dark)
        }
    }
}
