package ru.garsario.garsario.core.calls.mic

/**
 * Live microphone availability.
 *
 * - [recording]: at least one active recording exists.
 * - [silenced]: an active recording is being silenced by the OS (API 29+).
 * - [inPhoneCall]: the audio mode is in-call or ringtone.
 * - [namesAvailable]: whether the recording holders could be named; [toMicState] leaves it `false`.
 */
data class MicState(
    val recording: Boolean = false,
    val silenced: Boolean = false,
    val inPhoneCall: Boolean = false,
    val namesAvailable: Boolean = false,
) {
    /** The mic is silenced or taken by a phone call. */
    val takenByOther: Boolean get() = silenced || inPhoneCall

    /** Something is recording or a phone call is active. */
    val isBusy: Boolean get() = recording || inPhoneCall
}
