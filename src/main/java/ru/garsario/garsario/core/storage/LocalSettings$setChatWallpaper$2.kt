/*
 * Persists the chosen ChatWallpaperMode by writing its key property under the chat wallpaper
 * entry.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences
import ru.garsario.garsario.core.theme.ChatWallpaperMode

internal fun applyChatWallpaper(preferences: MutablePreferences, mode: ChatWallpaperMode) {
    preferences.set(LocalSettings.KEY_CHAT_WALLPAPER, mode.key)
}
