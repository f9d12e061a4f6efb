/*
 * Writes the statuses-muted flag within a preferences edit, replacing any earlier value.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setStatusesMutedEdit(
    preferences: MutablePreferences,
    muted: Boolean,
) {
    preferences[LocalSettings.KEY_STATUSES_MUTED] = muted
}
