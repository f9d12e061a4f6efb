package ru.garsario.garsario.feature.share

/** Refreshes the contacts and loads the signed-in user's activity stamp for
 * every chat they've sent to, so recents can be ordered by recency. A null
 * [uid] — signed out — resets both to empty. */
internal suspend fun ShareViewModel.refreshActivity(uid: String?) {
    // Cleared before the null check, so a sign-out or account switch never shows the previous
    // user's contacts or activity.
    matchedContacts.value = emptyList()
    activity.value = emptyMap()
    contactsJob?.cancel()
    if (uid == null) return
    refreshContacts()
    chatList.requestRefresh()
    // Only activity from the last 60 days is loaded.
    val windowStart = System.currentTimeMillis() - 5_184_000_000L
    // Any failure of the query leaves activity empty instead of throwing.
    activity.value = runCatching {
        dao.myActivity(uid, windowStart)
            .associateBy({ it.chatId }, { MyChatActivity(it.chatId, it.mine, it.lastMineAt) })
    }.getOrElse { emptyMap() }
}
