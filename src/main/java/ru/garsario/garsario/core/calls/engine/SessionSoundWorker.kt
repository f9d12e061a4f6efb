/*
 * Gates the coordinator's shared call sounds by session. Tones play only for the selected, still
 * open session. Ringback and lost-connection beeps record the session that started them as owner,
 * so only that session can stop the loop.
 */
package ru.garsario.garsario.core.calls.engine

class SessionSoundWorker(
    private val coordinator: CallSessionCoordinator,
    private val session: CallSessionCoordinator.Session,
) : CallSoundControl {
    // Sounds are played only for the selected, still open session.
    private fun play(block: () -> Unit) { if (coordinator.selected === session && !session.closed) block() }

    override fun ringbackStart() = play { coordinator.ringbackOwner = session; coordinator.sounds.ringbackStart() }

    override fun ringbackStop() {
        // A stop from a session that is not the owner is ignored, so one call cannot silence a
        // loop started by another.
        if (coordinator.ringbackOwner === session) { coordinator.ringbackOwner = null; coordinator.sounds.ringbackStop() }
    }

    override fun lostBeepStart() = play { coordinator.lostBeepOwner = session; coordinator.sounds.lostBeepStart() }

    override fun lostBeepStop() {
        if (coordinator.lostBeepOwner === session) { coordinator.lostBeepOwner = null; coordinator.sounds.lostBeepStop() }
    }

    override fun hangupTone() = play {
        // The tone sounds only when exactly one session exists. For example, with two sessions
        // open, hanging up one plays nothing.
        val isLast = coordinator.sessions.size == 1
        if (isLast) coordinator.sounds.hangupTone()
    }

    override fun busyTone() = play {
        val isLast = coordinator.sessions.size == 1
        if (isLast) coordinator.sounds.busyTone()
    }

    override fun connectTone() = play(coordinator.sounds::connectTone)
}
