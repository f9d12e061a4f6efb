/*
 * Always writes true to the migrated key; this function never clears it.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyFlutterMigrated(preferences: MutablePreferences) {
    preferences.set(LocalSettings.KEY_MIGRATED, true)
}
