@file:JvmName("MicStateKt")

package ru.garsario.garsario.core.calls.mic

import android.media.AudioManager

/**
 * Derives a [MicState] from one raw [MicSnapshot]. `inPhoneCall` is set for `MODE_IN_CALL` (2)
 * and `MODE_RINGTONE` (1); `namesAvailable` stays `false`.
 */
fun MicSnapshot.toMicState(): MicState = MicState(
    recording = recording,
    silenced = silenced,
    inPhoneCall = audioMode == AudioManager.MODE_IN_CALL ||
        audioMode == AudioManager.MODE_RINGTONE,
    namesAvailable = false,
)
