package ru.garsario.garsario.feature.themes.data

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ru.garsario.garsario.core.theme.AppPalette
import ru.garsario.garsario.core.theme.ThemePair
import kotlinx.serialization.json.JsonObject

/**
 * Сопоставление светлых/тёмных вариантов тем по палитре-фамилии (`palette.family`):
 * тема «day/night» — две записи с одной фамилией.
 * Тема, объединяющая их, получает стабильный key (ThemePair.key).
 */
object ThemePairs {
    // Запасной маппинг для заготовок без palette.family (имя -> фамилия).
    private val KNOWN = mapOf(
        "Лаванда" to "lavender", "Ночная лаванда" to "lavender",
        "Мятная свежесть" to "mint", "Ночная мята" to "mint",
        "Персик" to "peach", "Персиковый вечер" to "peach",
        "Алания" to "alania", "Ночная Алания" to "alania",
        "Изумруд" to "emerald", "Изумрудная ночь" to "emerald",
        "Небо" to "sky", "Ночное небо" to "sky",
        "Графит" to "graphite", "Ночной графит" to "graphite",
        "Бирюза" to "turquoise", "Ночная бирюза" to "turquoise",
        "Закат" to "sunset", "Сумерки" to "sunset",
    )

    fun familyOf(t: AppThemeDto): String? {
        // An explicit palette family wins; a missing, null, blank or non-primitive value falls
        // back to the name table, and unknown names give null.
        t.palette["family"]?.let { (it as? JsonPrimitive)?.contentOrNull?.trim()?.let { f -> if (f.isNotEmpty()) return f } }
        return KNOWN[t.name]
    }

    /** Уникальный ключ темы: фамилия, либо id для одиночных (пользовательские/старые). */
    fun keyOf(t: AppThemeDto): String = familyOf(t) ?: ("id:" + t.id)

    /**
     * Группирует плоский список по фамилии: день+ночь в одной группе.
     * Вариант добавляется в существующую группу только если места его
     * parity (светлый/тёмный) в ней ещё свободно; иначе он становится
     * отдельной одиночной группой с ключом по id.
     */
    fun groups(list: List<AppThemeDto>): List<ThemeGroup> {
        // Insertion order keeps groups in the order their first theme appears in list.
        val map = LinkedHashMap<String, ThemeGroup>()
        for (t in list) {
            val familyName = familyOf(t)
            if (familyName == null) {
                // The "id:" prefix keeps single keys apart from family keys; a repeated id
                // replaces the earlier single in its original position.
                map["id:" + t.id] = single(t)
                continue
            }
            val g = map[familyName]
            if (g == null) {
                // The first theme of a family takes its side; the other side stays null until a
                // matching variant arrives.
                map[familyName] = ThemeGroup(familyName, light = if (!t.isDark) t else null, dark = if (t.isDark) t else null)
            } else if (t.isDark && g.dark == null) {
                map[familyName] = g.copy(dark = t)
            } else if (!t.isDark && g.light == null) {
                map[familyName] = g.copy(light = t)
            } else {
                // Вторая тема той же parity и фамилии (пара «день–день»/«ночь–ночь»).
                // Не сливаем — отдельная одиночная группа с уникальным ключом.
                map["id:" + t.id] = single(t)
            }
        }
        return map.values.toList()
    }

    /** Одиночная группа с ключом по id темы. */
    private fun single(t: AppThemeDto): ThemeGroup =
        ThemeGroup("id:" + t.id, if (!t.isDark) t else null, if (t.isDark) t else null)

    /** Группа, в которую входит тема [themeId]. */
    fun groupOf(list: List<AppThemeDto>, themeId: String?): ThemeGroup? =
        groups(list).firstOrNull { it.light?.id == themeId || it.dark?.id == themeId }

    /** Пара палитр для группы (день→light, ночь→dark). */
    fun pairFor(group: ThemeGroup, list: List<AppThemeDto>): ThemePair {
        // A missing side borrows whatever ThemeSelector.pickForMode returns from the whole list,
        // then the built-in default palette.
        val l = group.light ?: ThemeSelector.pickForMode(list, false)
        val d = group.dark ?: ThemeSelector.pickForMode(list, true)
        return ThemePair(
            key = group.key,
            light = l?.toPalette() ?: AppPalette.lightDefault,
            dark = d?.toPalette() ?: AppPalette.darkDefault,
        )
    }
}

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
