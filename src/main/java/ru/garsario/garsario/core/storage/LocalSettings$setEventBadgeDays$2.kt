/*
 * Clamps event badge days to 1..60 before saving, so 0 is stored as 1.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyEventBadgeDays(preferences: MutablePreferences, days: Int) {
    preferences.set(LocalSettings.KEY_EVENT_BADGE_DAYS, days.coerceIn(1, 60))
}
