package ru.garsario.garsario.core.theme

import java.time.LocalTime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/**
 * Настройки внешнего вида: режим темы и интервал тёмного расписания [from]–[to].
 * В JSON хранится как `{mode, from, to}`, время — строкой `HH:mm`.
 */
data class Appearance(
    val mode: ThemeMode = ThemeMode.System,
    val from: LocalTime = DEFAULT_FROM,
    val to: LocalTime = DEFAULT_TO,
) {
    /**
     * Only hours and minutes are written, so seconds in `from`/`to` are lost on a save/load round
     * trip.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("mode", JsonPrimitive(mode.key))
        put("from", JsonPrimitive(formatTime(from)))
        put("to", JsonPrimitive(formatTime(to)))
    }

    /** Применять ли тёмную тему при системной тёмной теме [systemDark] и текущем времени [now]. */
    fun isDark(systemDark: Boolean, now: LocalTime): Boolean = when (mode) {
        ThemeMode.System -> systemDark
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
        ThemeMode.Schedule -> DarkSchedule.isDark(now, from, to)
    }

    companion object {
        /**
         * The default interval has `from` later than `to` (21:00 to 07:00).
         */
        val DEFAULT_FROM: LocalTime = LocalTime.of(21, 0)
        val DEFAULT_TO: LocalTime = LocalTime.of(7, 0)

        /** JSON → Appearance или `null`, если объекта нет или режим не распознан. */
        fun fromJson(j: JsonObject?): Appearance? {
            if (j == null) return null
            // A missing or unknown mode rejects the whole object, while a bad `from`/`to` falls
            // back to its default.
            val mode = ThemeMode.fromKey((j["mode"] as? JsonPrimitive)?.contentOrNull)
                ?: return null
            val from = parseTime((j["from"] as? JsonPrimitive)?.contentOrNull) ?: DEFAULT_FROM
            val to = parseTime((j["to"] as? JsonPrimitive)?.contentOrNull) ?: DEFAULT_TO
            return Appearance(mode, from, to)
        }

        /** `"HH:mm"` → [LocalTime]; `null` или некорректная строка → `null`. */
        fun parseTime(s: String?): LocalTime? {
            if (s == null) return null
            // "7:5" parses as 07:05. "21:00:00" has three parts and gives null, and so does "07:
            // 30", because only the ends of the string are trimmed.
            val parts = s.trim().split(':')
            if (parts.size != 2) return null
            val h = parts[0].toIntOrNull() ?: return null
            val m = parts[1].toIntOrNull() ?: return null
            if (h !in 0..23 || m !in 0..59) return null
            return LocalTime.of(h, m)
        }

        /** [LocalTime] → `"HH:mm"` с ведущими нулями. */
        fun formatTime(t: LocalTime): String =
            "%02d:%02d".format(t.hour, t.minute)
    }
}
