/*
 * Applies a transform to one network's auto-download policy inside a caller's own preferences
 * edit. It then writes all six of that network's keys back, so the change can share one
 * transaction with other writes. Invalid stored caps are normalized first by the read.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun LocalSettings.applyMediaPolicy090(
    preferences: MutablePreferences,
    transform: (NetworkPolicy090) -> NetworkPolicy090,
    network: MediaNetwork090,
) {
    val policy = transform(readMediaAutoDownload090(preferences).policy(network))
    preferences[mediaBoolKey090(network, "enabled")] = policy.enabled
    preferences[mediaBoolKey090(network, "photo")] = policy.photo
    preferences[mediaBoolKey090(network, "voice")] = policy.voice
    preferences[mediaBoolKey090(network, "video")] = policy.video
    preferences[mediaBoolKey090(network, "files")] = policy.files
    preferences[mediaLimitKey090(network)] = policy.maxBytes
}
