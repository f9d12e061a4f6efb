package ru.garsario.garsario.core.calls.engine

import javax.inject.Inject

import kotlinx.coroutines.withTimeoutOrNull

import ru.garsario.garsario.core.storage.AudioRoutePref
import ru.garsario.garsario.core.storage.LocalSettings

/**
 * Production [CallPrefs]: reads the locally-persisted user toggles from [LocalSettings]
 * via `.value` each time they are accessed.
 */
class LocalCallPrefs @Inject constructor(
    private val settings: LocalSettings,
) : CallPrefs {
    // Waits for the settings store to load, bounded so a stuck load can't hang a call.
    override suspend fun awaitLoaded() {
        // On timeout this returns normally, and callers go on with whatever values the settings
        // hold at that moment.
        withTimeoutOrNull(LOAD_WAIT_MS) { settings.awaitLoaded() }
    }

    /**
     * Read on every access, so a toggle changed mid-call is seen on the next read.
     */
    override val weakNetMode: Boolean get() = settings.weakNetMode.value
    override val audioRoutePref: AudioRoutePref get() = settings.audioRoutePref.value

    private companion object {
        // Upper bound on waiting for the settings load.
        const val LOAD_WAIT_MS = 1500L
    }
}
