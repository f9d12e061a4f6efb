/*
 * Writes the text scale Double as given within a preferences edit, replacing any earlier value.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setTextScaleEdit(
    preferences: MutablePreferences,
    scale: Double,
) {
    preferences[LocalSettings.KEY_TEXT_SCALE] = scale
}
