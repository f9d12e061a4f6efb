/*
 * Syncs a conversation after optionally preloading one target message, and reports STALE whenever
 * the owner stops being current.
 */
package ru.garsario.garsario.core.push

internal suspend fun preloadConversationSync(
    targetMessageId: String?,
    owner: PushTargetLoader076.Owner076,
    loader: PushTargetLoader076,
    conversationId: String,
): PushTargetResult076 {
    val target = targetMessageId?.let {
        loader.preloadTarget076(conversationId, it, owner)
    }
    if (!owner.current()) return PushTargetResult076.STALE
    // With no latest syncer, the target's own result is returned, or UNAVAILABLE if no target
    // message id was given.
    val latest = loader.latest ?: return target ?: PushTargetResult076.UNAVAILABLE
    latest.syncLatest(conversationId, owner.current)
    return if (owner.current()) PushTargetResult076.STORED else PushTargetResult076.STALE
}
