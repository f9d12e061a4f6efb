/*
 * Runs the conversation preload under a timeout and maps its outcome to a PushTargetResult076. A
 * timeout gives UNAVAILABLE, and a cancellation or any other exception gives STALE once the owner
 * is no longer current.
 */
package ru.garsario.garsario.core.push

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun CoroutineScope.preloadConversation(owner: PushTargetLoader076.Owner076, loader: PushTargetLoader076, messageId: String, chatId: String): PushTargetResult076 {
    if (!owner.current()) return PushTargetResult076.STALE
    return try {
        // One deadline bounds the whole preload; when it expires the work is
        // cancelled and the target is reported as unavailable.
        withTimeoutOrNull(loader.prefetchTimeoutMs) {
            preloadConversationSync(
                messageId,
                owner,
                loader,
                chatId,
            )
        } ?: PushTargetResult076.UNAVAILABLE
    } catch (cancelled: CancellationException) {
        // ensureActive throws if this scope itself was cancelled, so only other cancellations
        // reach the owner check.
        ensureActive()
        if (owner.current()) {
            throw cancelled
        } else {
            PushTargetResult076.STALE
        }
    } catch (e: Exception) {
        // Other failures are FAILED while the owner is still current.
        if (owner.current()) PushTargetResult076.FAILED else PushTargetResult076.STALE
    }
}
