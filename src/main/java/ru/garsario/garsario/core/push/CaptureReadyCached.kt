/*
 * Answers a push target from the local database, returning null on a miss so that captureReady
 * falls back to loading it.
 */
package ru.garsario.garsario.core.push

internal suspend fun captureReadyCached(
    owner: PushTargetLoader076.Owner076,
    loader: PushTargetLoader076,
    messageId: String,
    chatId: String,
): PushTargetResult076? {
    if (!owner.current()) return PushTargetResult076.STALE
    val cached = loader.db.messages().get(messageId)?.toModel() ?: return null
    val cachedChat = loader.db.chats().get(chatId)
    // Messages that are local, have a blank sender or belong to another chat count as misses, not
    // as STALE.
    if (cached.chatId != chatId || cached.isLocal || cached.senderId.isBlank()) return null
    // A message created before the chat was cleared is no longer shown.
    if (
        cachedChat?.clearedAt != null &&
        cached.createdAt.toEpochMilli() <= cachedChat.clearedAt
    ) {
        return PushTargetResult076.STALE
    }
    // Ownership is checked again after the lookups and after the voice callback, since it can
    // change while they run.
    if (!owner.current()) return PushTargetResult076.STALE
    loader.storedVoice123?.invoke(chatId, messageId, owner.epoch, owner.current)
    return if (owner.current()) PushTargetResult076.STORED else PushTargetResult076.STALE
}
