/*
 * Enumerates theme-selection modes, each pairing a stored key with a display title.
 */
package ru.garsario.garsario.core.theme

/** Режим выбора светлой или тёмной темы. */
enum class ThemeMode(val key: String, val title: String) {
    System("system", "Как в телефоне"),
    Light("light", "Всегда светлая"),
    Dark("dark", "Всегда тёмная"),
    Schedule("schedule", "По расписанию"),
    ;

    companion object {
        /**
         * Null or unknown keys yield null.
         */
        fun fromKey(key: String?): ThemeMode? = entries.firstOrNull { it.key == key }
    }
}
