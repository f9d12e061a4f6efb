/*
 * Waits, then hangs up a call whose conversation never started, clearing ringTimeout first.
 */
package ru.garsario.garsario.core.calls.engine

/** Через ms завершает звонок, если разговор так и не начался. */
internal suspend fun GroupCallEngine.armRingTimeoutAfter(ms: Long) {
    kotlinx.coroutines.delay(ms)
    ringTimeout = null
    if (active && talkStartedAt == null) {
        // "No answer" applies only if we called, the server acknowledged, yet no peer joined.
        val noAnswer = initiator && serverAckAt != null && peers.isEmpty()
        if (noAnswer) lastError = "Не отвечает"
        log.add(
            if (noAnswer) "не отвечает — завершаем"
            else "разговор не начался за отведённое время — завершаем"
        )
        leaveNow()
    }
}
