/*
 * Sets the wallpaper motion flag directly; the wallpaper strength edit also rewrites this key, so
 * the later edit wins.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setWallpaperMotionEdit(
    preferences: MutablePreferences,
    enabled: Boolean,
) {
    preferences[LocalSettings.KEY_WALLPAPER_MOTION] = enabled
}
