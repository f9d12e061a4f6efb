package ru.garsario.garsario.core.calls.engine

/**
 * Звуковые сигналы звонка.
 */
interface CallSoundControl {
    fun ringbackStart()
    fun ringbackStop()
    /** connectTone — no-op по умолчанию. */
    fun connectTone() {}
    /** По умолчанию играет тон отбоя. */
    fun busyTone() {
        // Implementations without a separate busy signal reuse the hangup tone.
        hangupTone()
    }
    fun hangupTone()
    /** Beep while the connection is lost. */
    fun lostBeepStart()
    fun lostBeepStop()
}
