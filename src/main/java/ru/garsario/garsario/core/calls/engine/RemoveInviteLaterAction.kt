/*
 * Waits until an invite's deadline, then removes it and republishes engine state.
 */
package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.delay

// Снимает приглашение после тайм-аута, только если оно всё ещё то самое.
internal class RemoveInviteLaterAction(
    private val engine: GroupCallEngine,
    private val userId: String,
    private val deadline: Long,
    private val result: InvitedPeer,
) {
    suspend operator fun invoke() {
        // A deadline already in the past gives no wait: deadline 1000 at now 1500 yields 0, not
        // -500.
        val waitMillis = (deadline - engine.clock.now()).coerceAtLeast(0L)
        delay(waitMillis)
        // Reference equality lets a newer invite stored for the same user survive this stale
        // timer.
        if (engine.invited[userId] === result) {
            engine.invited.remove(userId)
            engine.inviteTimers.remove(userId)
            engine.publish()
        }
    }
}
