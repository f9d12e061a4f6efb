package ru.garsario.garsario.core.calls.mic

/**
 * Raw system surface behind the microphone watch; [MicWatch] builds [MicState] on top of it.
 */
interface MicSystem {
    /**
     * Registers the recording-change callback. Returns `false` when [android.media.AudioManager]
     * is unavailable or the registration fails.
     */
    fun watch(onChange: () -> Unit): Boolean

    /** Cancels [watch]; a no-op when not watching. */
    fun unwatch()

    /** Reads the current system fields. */
    fun snapshot(): MicSnapshot

    /**
     * Opens a system screen where microphone access can be managed. Tries several screens in
     * order; quietly does nothing when none opens.
     */
    fun openPrivacySettings()
}
