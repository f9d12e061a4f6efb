/*
 * Saves autumn density clamped to 0..100, so 150 is stored as 100.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyAutumnDensity(preferences: MutablePreferences, percent: Int) {
    preferences.set(LocalSettings.KEY_AUTUMN_DENSITY, percent.coerceIn(0, 100))
}
