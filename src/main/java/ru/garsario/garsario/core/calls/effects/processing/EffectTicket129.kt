package ru.garsario.garsario.core.calls.effects.processing

/**
 * Pairs an effect choice with a generation number and two nanosecond times.
 */
internal data class EffectTicket129(
    val choice: EffectChoice129,
    val generation: Long,
    val startedNs: Long,
    val timestampNs: Long,
)
