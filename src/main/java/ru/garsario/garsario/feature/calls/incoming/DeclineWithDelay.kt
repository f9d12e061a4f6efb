package ru.garsario.garsario.feature.calls.incoming

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Wait for the socket (at most 8 s), give the stack a beat, then
 * call [done], also when anything in between fails.
 */
internal suspend fun IncomingCalls.declineWithDelay(done: () -> Unit) {
    try {
        // A timeout returns null instead of throwing, so the 700 ms pause still runs.
        withTimeoutOrNull(8000L) { waitForSocket() }
        delay(700L)
    } finally {
        done()
    }
}
