/*
 * Writes the weak-net mode flag within a preferences edit, replacing any earlier value.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setWeakNetModeEdit(
    preferences: MutablePreferences,
    enabled: Boolean,
) {
    preferences[LocalSettings.KEY_WEAK_NET] = enabled
}
