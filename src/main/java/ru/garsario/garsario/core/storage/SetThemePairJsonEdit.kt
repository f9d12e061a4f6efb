/*
 * Writes or clears the theme pair JSON within a caller-supplied preferences edit.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the theme pair JSON (`null` clears). */
internal suspend fun setThemePairJsonEdit(
    preferences: MutablePreferences,
    json: String?,
) {
    // A null value removes the key, since a preferences entry cannot hold null.
    if (json == null) preferences.remove(LocalSettings.KEY_THEME_PAIR)
    else preferences[LocalSettings.KEY_THEME_PAIR] = json
}
