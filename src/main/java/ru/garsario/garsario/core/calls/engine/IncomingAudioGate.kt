package ru.garsario.garsario.core.calls.engine

import java.util.IdentityHashMap

/**
 * Gate over an inbound call's audio tracks: holds the latest enabled state and
 * applies it to tracks as they arrive. Tracks that arrive after close come up
 * muted and are not retained.
 */
class IncomingAudioGate<T>(private val enable: (T, Boolean) -> Unit) {
    /**
     * Tracks are keyed by identity, so two distinct tracks that compare equal are both kept and
     * toggled.
     */
    private val tracks = IdentityHashMap<T, Unit>()
    private var enabled = true
    private var closed = false

    @Synchronized
    fun setEnabled(value: Boolean) {
        if (closed) return
        enabled = value
        tracks.keys.forEach { enable(it, value) }
    }

    @Synchronized
    fun add(track: T) {
        // A track gets the current state before it is stored; after close it is forced off and
        // never retained.
        enable(track, enabled && !closed)
        if (!closed) tracks[track] = Unit
    }

    @Synchronized
    fun close() {
        closed = true
        enabled = false
        tracks.keys.forEach {
            // One failing track must not stop the rest from being muted or the set from being
            // cleared.
            try {
                enable(it, false)
            } catch (_: Exception) {
            }
        }
        tracks.clear()
    }
}
