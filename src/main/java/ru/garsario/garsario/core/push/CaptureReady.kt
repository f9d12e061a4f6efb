/*
 * Resolves a push target, first from the local store when preferCommitted128 is set, then by
 * preloading it through the loader.
 */
package ru.garsario.garsario.core.push

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun captureReady(
    preferCommitted128: Boolean,
    loader: PushTargetLoader076,
    conversationId: String,
    messageId: String,
    owner: PushTargetLoader076.Owner076,
): PushTargetResult076 {
    // When preferCommitted128 is false, cached stays null, so the loader path always runs.
    val cached = if (!preferCommitted128) null else {
        withContext(Dispatchers.IO) {
            captureReadyCached(owner, loader, messageId, conversationId)
        }
    }
    // Any non-null cached result, STALE included, returns here without calling preloadTarget076,
    // while null means a cache miss.
    if (cached != null) return cached
    val captured = loader.preloadTarget076(conversationId, messageId, owner)
    // Fall back to syncing the whole conversation when the target needs auth.
    if (
        captured == PushTargetResult076.AUTH_REQUIRED &&
        loader.latest != null &&
        owner.current()
    ) {
        return loader.preloadConversation(conversationId, null, owner)
    }
    return captured
}
