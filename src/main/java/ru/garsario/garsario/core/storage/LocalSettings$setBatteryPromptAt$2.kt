/*
 * Stores the millisecond value under the battery prompt key without any clamping.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyBatteryPromptAt(preferences: MutablePreferences, ms: Long) {
    preferences.set(LocalSettings.KEY_BATTERY_PROMPT_AT, ms)
}
