/*
 * Saves autumn lightening clamped to 0..100, so -5 is stored as 0.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyAutumnLightening(preferences: MutablePreferences, percent: Int) {
    preferences.set(LocalSettings.KEY_AUTUMN_LIGHTENING, percent.coerceIn(0, 100))
}
