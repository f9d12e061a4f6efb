package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.chat.TypingSignal

/** Freshness threshold, in milliseconds. */
private const val FRESH_ENOUGH_MS = 5_000L

/** Shown when the backend rejects pinning because of the five-chat limit. */
const val PIN_LIMIT_TEXT: String = "Можно закрепить не более 5 чатов"

/** Maps the full base snapshot plus transient interaction state into the immutable list UI model. */
fun buildChatsListState(
    list: List<ChatSummary>,
    hasLoaded: Boolean,
    missedCalls: Int,
    isAdmin: Boolean,
    flags: ListFlags,
    view: ListView = ListView(),
    meId: String? = null,
    favorites: Set<String> = emptySet(),
    typing: Map<String, TypingSignal> = emptyMap(),
): ChatsListUiState {
    val personal = list.personalChats()
    val main = personal.mainChats()
    // Used at the end to drop selected ids that no longer match a personal chat.
    val personalIds = personal.mapTo(mutableSetOf()) { it.id }
    val content = when {
        hasLoaded -> ChatsListBody.Ready
        // A finished load beats a later failure, and a failure shows only once loading has
        // stopped.
        flags.failed && !flags.loading -> ChatsListBody.Failed
        else -> ChatsListBody.Loading
    }
    // While searching, look through all personal chats; otherwise only through the main chats.
    val filtered = if (view.query.isBlank()) main.filterChats(view.filter, favorites, view.query)
    else personal.filterChats(view.filter, favorites, view.query)
    // The archive ignores the filter and the query.
    val archived = personal.archivedChats()
    // Family tabs come from the whole list, not only the personal chats.
    val families = list.familyTabs()

    return ChatsListUiState(
        content = content,
        chats = personal,
        filteredChats = filtered,
        archivedChats = archived,
        familyTabs = families,
        missedCalls = missedCalls,
        isAdmin = isAdmin,
        refreshing = flags.refreshing,
        meId = meId,
        selectedFilter = view.filter,
        query = view.query,
        unread = main.count { it.hasUnread },
        favorites = favorites,
        typingIndicators = typing
            .mapNotNull { (id, signal) ->
                val chat = personal.firstOrNull { it.id == id } ?: return@mapNotNull null
                // A signal whose id matches no personal chat is dropped, and the label depends on
                // whether the chat is direct.
                id to typingLabel(signal, chat.isDirect)
            }
            .toMap(),
        selectedIds = view.selected.filterTo(mutableSetOf()) { it in personalIds },
    )
}

/** Human text for a pin failure: a 400 gets the pin-limit message; anything else falls back to the API error text. */
fun pinErrorText(e: Throwable): String = when (ApiErrors.status(e)) {
    // Any 400 counts as the pin limit, whatever the error body says.
    400 -> PIN_LIMIT_TEXT
    else -> ApiErrors.message(e)
}
