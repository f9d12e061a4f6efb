/*
 * Saves an AudioRoutePref as its key value under the audio route entry.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyAudioRoutePref(preferences: MutablePreferences, pref: AudioRoutePref) {
    preferences.set(LocalSettings.KEY_AUDIO_ROUTE, pref.key)
}
