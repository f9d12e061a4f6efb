/*
 * Writes the given Long under the notification prompt key within a preferences edit, replacing any
 * earlier value.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setNotifPromptAtEdit(
    preferences: MutablePreferences,
    ms: Long,
) {
    preferences[LocalSettings.KEY_NOTIF_PROMPT_AT] = ms
}
