/*
 * Call settings exposed to the engine: an audio route preference and a weak-network flag.
 */
package ru.garsario.garsario.core.calls.engine

import ru.garsario.garsario.core.storage.AudioRoutePref

interface CallPrefs {
    suspend fun awaitLoaded()
    val audioRoutePref: AudioRoutePref
    val weakNetMode: Boolean
}
