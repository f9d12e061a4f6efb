/*
 * Saves autumn speed as a percent clamped to 0..100, storing 250 as 100.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyAutumnSpeed(preferences: MutablePreferences, percent: Int) {
    preferences.set(LocalSettings.KEY_AUTUMN_SPEED, percent.coerceIn(0, 100))
}
