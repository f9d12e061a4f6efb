/*
 * Holds one theme's full set of colors and converts it to and from a JSON object. toJson writes
 * each color through hex as an #AARRGGBB string, and fromJson reads it back through parseHex. In
 * fromJson, the "mode" key picks the light or dark default. Any required color that is missing or
 * unreadable falls back to that default. Optional colors become null instead. Every parsed palette
 * then passes through refreshedEmeraldSkin, so stored light emerald themes with the old background
 * come back with the new one.
 */
package ru.garsario.garsario.core.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** Полная палитра одной темы. Сериализуется в JSON. */
data class AppPalette(
    val id: String,
    val name: String,
    val isDark: Boolean,
    val primary: Color,
    val secondary: Color,
    val background: Color,
    val surface: Color,
    val card: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val accent: Color,
    val danger: Color,
    val family: String? = null,
    val tick: Color? = null,
    val tickRead: Color? = null,
    val unread: Color? = null,
    val pinned: Color? = null,
    /** Фон и цвет символов аватара. */
    val avatarBackground: Color? = null,
    val avatarForeground: Color? = null,
) {
    /** Заменяет старые фон и карточку светлого изумрудного скина на новые значения. */
    fun refreshedEmeraldSkin(): AppPalette {
        // Only light palettes whose family is exactly "emerald" qualify, so dark and custom
        // families are returned untouched.
        if (isDark || family != "emerald") return this
        // The old background must match exactly, so a palette that was already refreshed comes
        // back unchanged, and calling this twice gives the same result.
        if (background != Color(0xFFEFEAE2)) return this

        // The card is replaced only if it still holds the old value, so a card the user changed is
        // kept.
        return copy(
            background = Color(0xFFF8FCFA),
            card = if (card == Color(0xFFF7F5F3)) Color(0xFFFEFFFE) else card,
        )
    }

    /**
     * Required colors are always written, and textPrimary goes under the key "text". Optional
     * fields are written only when non-null, so fromJson reads their absence back as null.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("name", name)
        put("mode", if (isDark) "dark" else "light")
        put("primary", hex(primary))
        put("secondary", hex(secondary))
        put("background", hex(background))
        put("surface", hex(surface))
        put("card", hex(card))
        put("text", hex(textPrimary))
        put("textSecondary", hex(textSecondary))
        put("accent", hex(accent))
        put("danger", hex(danger))
        family?.let { put("family", it) }
        tick?.let { put("tick", hex(it)) }
        tickRead?.let { put("tickRead", hex(it)) }
        unread?.let { put("unread", hex(it)) }
        pinned?.let { put("pinned", hex(it)) }
        avatarBackground?.let { put("avatarBackground", hex(it)) }
        avatarForeground?.let { put("avatarForeground", hex(it)) }
    }

    companion object {
        /**
         * lightDefault already holds the refreshed background and card, so refreshedEmeraldSkin
         * leaves it as it is.
         */
        val lightDefault = AppPalette(
            id = "emerald",
            name = "Изумруд",
            isDark = false,
            primary = Color(0xFF5FC596),
            secondary = Color(0xFFC8F0E6),
            background = Color(0xFFF8FCFA),
            surface = Color(0xFFFFFFFF),
            card = Color(0xFFFEFFFE),
            textPrimary = Color(0xFF111B21),
            textSecondary = Color(0xFF54656F),
            accent = Color(0xFF00A884),
            danger = Color(0xFFD93A52),
            family = "emerald",
        )
        /**
         * fromJson uses darkDefault as the fallback source whenever "mode" is "dark".
         */
        val darkDefault = AppPalette(
            id = "emerald_dark",
            name = "Изумрудная ночь",
            isDark = true,
            primary = Color(0xFF005C4B),
            secondary = Color(0xFF1F4E45),
            background = Color(0xFF0B141A),
            surface = Color(0xFF111B21),
            card = Color(0xFF202C33),
            textPrimary = Color(0xFFE9EDEF),
            textSecondary = Color(0xFF8696A0),
            accent = Color(0xFF00A884),
            danger = Color(0xFFF15C6D),
            family = "emerald",
        )

        /** The names previews and avatars use. */
        @get:JvmName("lightDefaultAlias") val LightDefault: AppPalette get() = lightDefault
        @get:JvmName("darkDefaultAlias") val DarkDefault: AppPalette get() = darkDefault

        fun fromJson(j: JsonObject): AppPalette {
            // Any value other than the string "dark" gives a light palette, including a missing or
            // non-string mode.
            val dark = j.string("mode") == "dark"
            val def = if (dark) darkDefault else lightDefault
            // A key that is missing, not a string, or not valid hex yields the default's color.
            fun pick(key: String, fallback: Color): Color {
                return j.string(key)?.let { parseHex(it, fallback) } ?: fallback
            }

            // id and name accept any non-null primitive as text. The optional colors use
            // Color.Unspecified as a marker for a failed parse, which takeIf then turns into null.
            // A blank family also becomes null.
            return AppPalette(
                id = j.raw("id") ?: "custom",
                name = j.raw("name") ?: "Тема",
                isDark = dark,
                primary = pick("primary", def.primary),
                secondary = pick("secondary", def.secondary),
                background = pick("background", def.background),
                surface = pick("surface", def.surface),
                card = pick("card", def.card),
                textPrimary = pick("text", def.textPrimary),
                textSecondary = pick("textSecondary", def.textSecondary),
                accent = pick("accent", def.accent),
                danger = pick("danger", def.danger),
                family = j.string("family")?.trim()?.takeIf { it.isNotEmpty() },
                tick = j.string("tick")?.let { parseHex(it, Color.Unspecified) }.takeIf { it != Color.Unspecified },
                tickRead = j.string("tickRead")?.let { parseHex(it, Color.Unspecified) }.takeIf { it != Color.Unspecified },
                unread = j.string("unread")?.let { parseHex(it, Color.Unspecified) }.takeIf { it != Color.Unspecified },
                pinned = j.string("pinned")?.let { parseHex(it, Color.Unspecified) }.takeIf { it != Color.Unspecified },
                avatarBackground = j.string("avatarBackground")?.let { parseHex(it, Color.Unspecified) }.takeIf { it != Color.Unspecified },
                avatarForeground = j.string("avatarForeground")?.let { parseHex(it, Color.Unspecified) }.takeIf { it != Color.Unspecified },
            ).refreshedEmeraldSkin()
        }

        /** #RRGGBB → Color (непрозрачный). Понимает #AARRGGBB. */
        fun parseHex(hex: String, fallback: Color): Color {
            // Every '#' is removed, not only a leading one, and then the surrounding whitespace is
            // trimmed.
            val s = hex.replace("#", "").trim()
            // Other lengths are parsed as they stand. For example, "FFF" becomes 0x00000FFF, whose
            // alpha byte is zero.
            val long = when {
                // Six digits get an opaque alpha prefix, so "5FC596" becomes 0xFF5FC596.
                s.length == 6 -> ("FF$s").toLongOrNull(16)
                // Eight digits are read as AARRGGBB, and their own alpha is kept.
                s.length == 8 -> s.toLongOrNull(16)
                else -> s.toLongOrNull(16)
            }
            // toInt keeps the low 32 bits, which Color reads as ARGB. Text that is not hex yields
            // the fallback.
            return long?.let { Color(it.toInt()) } ?: fallback
        }

        /**
         * The result is always eight uppercase digits including alpha. For example,
         * lightDefault.primary gives "#FF5FC596", which parseHex's eight-digit branch reads back.
         */
        private fun hex(c: Color): String =
            "#%08X".format(c.toArgb())

        /**
         * Only string primitives count, so numbers, booleans, null, objects and arrays all yield
         * null.
         */
        private fun JsonObject.string(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        /**
         * JSON null gives null, while numbers and booleans give their literal text.
         */
        private fun JsonObject.raw(key: String): String? =
            (this[key] as? JsonPrimitive)?.contentOrNull
    }
}
