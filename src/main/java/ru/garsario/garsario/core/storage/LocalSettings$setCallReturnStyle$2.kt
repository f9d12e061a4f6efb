/*
 * Persists a CallReturnStyle through its key property under the call return style entry.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyCallReturnStyle(preferences: MutablePreferences, style: CallReturnStyle) {
    preferences.set(LocalSettings.KEY_CALL_RETURN_STYLE, style.key)
}
