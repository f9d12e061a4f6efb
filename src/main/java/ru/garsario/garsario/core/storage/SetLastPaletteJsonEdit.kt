/*
 * Writes or clears the last palette JSON within a caller-supplied preferences edit.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the last palette JSON (`null` clears). */
internal suspend fun setLastPaletteJsonEdit(
    preferences: MutablePreferences,
    json: String?,
) {
    // A null value removes the key, since a preferences entry cannot hold null.
    if (json == null) preferences.remove(LocalSettings.KEY_LAST_PALETTE)
    else preferences[LocalSettings.KEY_LAST_PALETTE] = json
}
