/*
 * Steps a bird animation through its phases on each call; callers pass the current time every tick
 * and read phase and startedAt to draw it.
 */
package ru.garsario.garsario.core.theme

/** Конечный автомат появления птицы, пока чат простаивает. */
class IdleBirdController {
    enum class Phase { Hidden, Arriving, Perched, Leaving }

    var phase: Phase = Phase.Hidden
        private set
    var startedAt: Long = 0L
        private set

    private var eligibleSince: Long = 0L
    private var nextAttempt: Long = 20_000L

    fun update(
        now: Long,
        eligible: Boolean,
        scrolling: Boolean,
        roll: () -> Float,
    ): Phase {
        // Losing eligibility hides the bird at once and puts off the next attempt by 20 seconds.
        if (!eligible) {
            phase = Phase.Hidden
            eligibleSince = now
            nextAttempt = now + 20_000L
            return phase
        }
        // Scrolling restarts the calm timer and sends away a bird that is arriving or perched.
        if (scrolling) {
            eligibleSince = now
            if (phase == Phase.Arriving || phase == Phase.Perched) {
                phase = Phase.Leaving
                startedAt = now
            }
        }
        when (phase) {
            // The bird can only appear after 12 calm seconds, with at most one roll per 45
            // seconds; a roll below 0.12, such as 0.05, starts Arriving.
            Phase.Hidden -> if (!scrolling && now - eligibleSince >= 12_000L && now >= nextAttempt) {
                nextAttempt = now + 45_000L
                if (roll() < 0.12f) { phase = Phase.Arriving; startedAt = now }
            }
            Phase.Arriving -> if (now - startedAt >= 1_400L) { phase = Phase.Perched; startedAt = now }
            Phase.Perched -> if (now - startedAt >= 3_000L) { phase = Phase.Leaving; startedAt = now }
            Phase.Leaving -> if (now - startedAt >= 900L) { phase = Phase.Hidden; startedAt = now }
        }
        return phase
    }
}
