/*
 * Bundles at most one light and one dark theme under a key.
 */
package ru.garsario.garsario.feature.themes.data

/** Одна логическая тема = пара «день/ночь» (по палитре `family`). */
data class ThemeGroup(
    val key: String,
    val light: AppThemeDto?,
    val dark: AppThemeDto?,
) {
    /**
     * The light side's name wins; with neither side present, the fixed title is used.
     */
    val title: String get() = (light ?: dark)?.name ?: "Тема"
    val isDefault: Boolean get() = light?.isDefault == true || dark?.isDefault == true
    fun side(isDark: Boolean): AppThemeDto? = if (isDark) dark else light
}
