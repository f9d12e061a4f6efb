package ru.garsario.garsario.feature.themes.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import ru.garsario.garsario.core.theme.AppPalette

/** Тёмный ли пресет. Признак — `palette.mode == "dark"`. */
val AppThemeDto.isDark: Boolean get() =
    (palette["mode"] as? JsonPrimitive)?.contentOrNull == "dark"

/** Пресет → палитра: к JSON палитры добавляются "id" и "name" пресета;
 *  если палитра не задала `family`, она берётся из [ThemePairs.familyOf]. */
fun AppThemeDto.toPalette(): AppPalette {
    // Entries on the right of `+` win, so the preset's id and name replace any "id" or "name"
    // already in the palette JSON.
    val tagged = JsonObject(palette + mapOf(
        "id" to JsonPrimitive(id),
        "name" to JsonPrimitive(name),
    ))
    val base = AppPalette.fromJson(tagged)
    // A family set in the palette is kept; the fallback applies only when it parsed as null.
    return if (base.family != null) base else base.copy(family = ThemePairs.familyOf(this))
}
