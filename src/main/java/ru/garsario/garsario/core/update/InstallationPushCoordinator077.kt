/*
 * Serializes push registration and logout cleanup with one coroutine mutex. registerCurrent takes
 * a readiness cohort and a valid captured context, rechecks both before, during (via a callback)
 * and after register, and commits the receipt only if every check passes. logout removes and
 * cleans up that receipt only when its session owner and epoch match.
 */
package ru.garsario.garsario.core.update

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serializes provider acquisition/register and logout cleanup.  A readied
 * registration may be visible to logout only after both phases complete; logging
 * out while either phase is in progress cannot produce a new published fact.
 */
class InstallationPushCoordinator077(
    private val readiness: () -> String? = { null },
    private val capture: suspend () -> InstallationPushContext077?,
    private val register: suspend (InstallationPushContext077, suspend () -> Boolean) -> InstallationPushReceipt077?,
    private val cleanup: suspend (InstallationPushReceipt077) -> Unit,
) {
    enum class Outcome { OFF, STALE, ACCEPTED, FAILED }
    private val mutex = Mutex()
    // Holds at most one accepted receipt; each acceptance replaces it, and only a matching logout
    // clears it.
    private var committed: InstallationPushReceipt077? = null

    suspend fun registerCurrent(): Outcome = mutex.withLock {
        try {
            val cohort = readiness() ?: return Outcome.OFF
            val context = capture()?.takeIf { it.valid() } ?: return Outcome.STALE
            if (!isCurrent(cohort, context)) return Outcome.STALE
            // The callback lets register recheck currency mid-call; a null receipt means FAILED.
            val receipt = register(context) { isCurrent(cohort, context) } ?: return Outcome.FAILED
            // A changed context, or a proof that is blank or too long (5000 characters exceeds
            // 4096), yields STALE and commits nothing.
            if (!isCurrent(cohort, context) || !receipt.context.sameProviderBinding(context) ||
                receipt.context != context || receipt.proof.isBlank() || receipt.proof.length > 4096
            ) return Outcome.STALE
            committed = receipt
            Outcome.ACCEPTED
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) { Outcome.FAILED }
    }

    // Compares against a fresh capture, so a changed provider binding is caught.
    private suspend fun isCurrent(cohort: String, context: InstallationPushContext077): Boolean =
        readiness() == cohort && capture()?.takeIf { it.valid() }?.sameProviderBinding(context) == true

    suspend fun logout(ownerKey: String?, loginEpoch: Long) {
        mutex.withLock {
            // Cleared before cleanup runs, so a failing cleanup cannot leave it committed.
            val receipt = committed?.takeIf {
                it.context.session.ownerKey == ownerKey && it.context.session.loginEpoch == loginEpoch
            }?.also { committed = null } ?: return
            try { cleanup(receipt) } catch (error: CancellationException) { throw error } catch (_: Exception) {}
        }
    }
}
