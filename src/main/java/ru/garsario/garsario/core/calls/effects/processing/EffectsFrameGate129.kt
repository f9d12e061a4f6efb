/*
 * Hands out one processing ticket at a time for incoming frames, or passes frames straight through
 * via raw when the current choice is off. Every change of choice, enabled flag, start or stop,
 * geometry or closing bumps a shared generation, so current rejects tickets issued before it.
 * deliver emits a ticket's result only while it is current and newer than the last output. Each
 * ticket returned by capture must later be passed to finish, which frees the slot for the next
 * one.
 */
package ru.garsario.garsario.core.calls.effects.processing

internal class EffectsFrameGate129(initial: EffectChoice129) {
    private var choice = initial
    private var enabled = true
    private var running = true
    // Last geometry seen by capture; a change invalidates tickets issued for the old one.
    private var frameGeometry: EffectGeometry129? = null
    private var generation = 0L
    private var lastStartedNs: Long? = null
    private var busy: EffectTicket129? = null
    /**
     * Starts at Long.MIN_VALUE, so any later timestamp counts as newer on the first frame.
     */
    private var lastOutputNs = Long.MIN_VALUE
    private var closed = false

    @Synchronized
    fun select(next: EffectChoice129, changed: () -> Unit = {}): Boolean {
        if (closed || next == choice) return false
        choice = next
        generation++
        lastStartedNs = null
        changed()
        return true
    }

    @Synchronized
    fun invalidate() {
        if (!closed) {
            generation++
            lastStartedNs = null
        }
    }

    @Synchronized
    fun setEnabled(value: Boolean) {
        if (!closed && enabled != value) {
            enabled = value
            generation++
            lastStartedNs = null
        }
    }

    @Synchronized
    fun started(success: Boolean, forward: () -> Unit) {
        if (closed) return
        // A failed start leaves running false, so capture returns null until a later successful
        // start.
        running = success
        generation++
        lastStartedNs = null
        forward()
    }

    @Synchronized
    fun stopped(forward: () -> Unit) {
        if (closed) return
        running = false
        generation++
        lastStartedNs = null
        forward()
    }

    @Synchronized
    fun capture(
        timestampNs: Long,
        nowNs: Long,
        intervalNs: Long,
        geometry: EffectGeometry129? = null,
        raw: () -> Unit,
    ): EffectTicket129? {
        if (closed || !enabled || !running) return null
        // A new frame geometry starts a new generation so pending work for the old size is discarded.
        if (geometry != null && geometry != frameGeometry) {
            frameGeometry = geometry
            generation++
            lastStartedNs = null
        }
        if (choice.off) {
            if (timestampNs > lastOutputNs) {
                lastOutputNs = timestampNs
                raw()
            }
            return null
        }
        // Only one ticket may be outstanding, and frames no newer than the last output are
        // dropped.
        if (busy != null || timestampNs <= lastOutputNs) return null
        val lastStarted = lastStartedNs
        // Throttle example: last start at 1000, interval 33, now 1020 gives 20 < 33, so the frame
        // is skipped; at 1040 it passes.
        if (lastStarted != null && nowNs - lastStarted < intervalNs) return null
        val ticket =
            EffectTicket129(
                choice = choice,
                generation = generation,
                startedNs = nowNs,
                timestampNs = timestampNs,
            )
        busy = ticket
        lastStartedNs = nowNs
        return ticket
    }

    @Synchronized
    fun current(ticket: EffectTicket129): Boolean =
        !closed &&
            enabled &&
            running &&
            ticket.generation == generation &&
            ticket.choice == choice &&
            busy === ticket

    inline fun ifCurrent(ticket: EffectTicket129, action: () -> Unit): Boolean {
        synchronized(this) {
            if (!current(ticket)) return false
            action()
            return true
        }
    }

    fun deliver(ticket: EffectTicket129, action: () -> Unit): Boolean =
        synchronized(this) {
            // The timestamp is checked again because a raw frame may have been output after this
            // ticket was issued.
            if (!current(ticket) || ticket.timestampNs <= lastOutputNs) return false
            lastOutputNs = ticket.timestampNs
            action()
            true
        }

    @Synchronized
    fun finish(ticket: EffectTicket129): Boolean {
        // Throws IllegalStateException unless this ticket is the busy one, so a second finish for
        // the same ticket fails; the result tells the caller whether close happened meanwhile.
        check(busy === ticket)
        busy = null
        return closed
    }

    @Synchronized
    fun close(action: () -> Unit): Boolean {
        if (closed) return false
        closed = true
        generation++
        action()
        // False means a ticket is still busy; its later finish call returns true instead.
        return busy == null
    }
}
