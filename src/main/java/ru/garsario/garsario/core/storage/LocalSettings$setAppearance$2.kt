/*
 * Writes the appearance JSON string and its pending flag into the same MutablePreferences object.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyAppearance(preferences: MutablePreferences, json: String, pending: Boolean) {
    preferences.set(LocalSettings.KEY_APPEARANCE, json)
    preferences.set(LocalSettings.KEY_APPEARANCE_PENDING, pending)
}
