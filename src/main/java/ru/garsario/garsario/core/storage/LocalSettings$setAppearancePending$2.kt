/*
 * Sets only the appearance pending flag, leaving the stored appearance JSON untouched.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyAppearancePending(preferences: MutablePreferences, pending: Boolean) {
    preferences.set(LocalSettings.KEY_APPEARANCE_PENDING, pending)
}
