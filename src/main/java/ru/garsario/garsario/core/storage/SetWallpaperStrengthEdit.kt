package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the wallpaper strength clamped to 0..100; motion is enabled
 * whenever the stored strength is positive.
 */
internal suspend fun setWallpaperStrengthEdit(
    preferences: MutablePreferences,
    percent: Int,
) {
    val coerced = percent.coerceIn(0, 100)
    preferences[LocalSettings.KEY_WALLPAPER_STRENGTH] = coerced
    // Uses the clamped value: -5 stores 0 and turns motion off; 150 stores 100.
    preferences[LocalSettings.KEY_WALLPAPER_MOTION] = coerced > 0
}
