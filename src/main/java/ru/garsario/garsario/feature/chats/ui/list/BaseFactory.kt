package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

/** Combines the chat list, load flag, missed calls, account and favorites into [Base]. */
object BaseFactory {
    /**
     * Marked suspend only to fit a suspending transform; it never suspends itself.
     */
    suspend operator fun invoke(
        chats: List<ChatSummary>,
        hasLoaded: Boolean,
        missedCalls: Int,
        account: Account,
        favorites: Set<String>,
    ): Base = Base(chats, hasLoaded, missedCalls, account, favorites)
}
