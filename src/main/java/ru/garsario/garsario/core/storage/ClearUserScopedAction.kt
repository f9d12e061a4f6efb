/*
 * Removes the six user-bound keys (seen statuses and their owner, call return style, last palette,
 * theme pair, pending appearance) from a mutable snapshot and leaves all other keys untouched.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Сигнат.: (MutablePreferences) -> Unit.
 *  Удаляет ключи, привязанные к пользователю. */
internal class ClearUserScopedAction {
    suspend operator fun invoke(preferences: MutablePreferences) {
        // Removing an absent key changes nothing, so a repeated call is harmless.
        preferences.remove(LocalSettings.KEY_STATUS_SEEN_OWNER)
        preferences.remove(LocalSettings.KEY_STATUS_SEEN)
        preferences.remove(LocalSettings.KEY_CALL_RETURN_STYLE)
        preferences.remove(LocalSettings.KEY_LAST_PALETTE)
        preferences.remove(LocalSettings.KEY_THEME_PAIR)
        preferences.remove(LocalSettings.KEY_APPEARANCE_PENDING)
    }
}
