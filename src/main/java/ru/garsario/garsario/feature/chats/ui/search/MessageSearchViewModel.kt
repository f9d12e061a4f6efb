/*
 * A Hilt view model reads the chat id and title from the navigation arguments. It hands search to
 * a MessageSearchSession running in viewModelScope, so its jobs end when the model is cleared.
 * searchBody chooses which screen content to show for a given state.
 */
package ru.garsario.garsario.feature.chats.ui.search

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatsApi

@HiltViewModel
class MessageSearchViewModel @Inject constructor(
    api: ChatsApi,
    private val chats: ChatListRepository,
    savedState: SavedStateHandle,
) : ViewModel() {
    val chatId: String? = savedState["chatId"]
    val chatTitle: String? = savedState["chatTitle"]

    private val session = MessageSearchSession(api, chatId, viewModelScope)
    val state: StateFlow<MessageSearchUiState> = session.state

    fun onInput(value: String) = session.onInput(value)
    /**
     * Clearing goes through onInput with an empty string, so it cancels jobs and resets results
     * like any too-short query.
     */
    fun clear() = session.onInput("")
    fun searchNow() = session.searchNow()
    fun loadMore() = session.loadMore()

    fun routeFor(hit: MessageSearchHit): ChatRoute {
        // A chat missing from the repository gives a null familyId, which is passed on to
        // searchHitRoute.
        val familyId = chats.chat(hit.chatId)?.familyId
        return searchHitRoute(hit, familyId)
    }
}

/**
 * Order matters: an error wins over loading, and loading wins over the hint. NothingFound needs a
 * finished search, e.g. searched true with no items for query "ab".
 */
fun searchBody(s: MessageSearchUiState): SearchBody = when {
    s.error != null -> SearchBody.Failed(s.error)
    s.loading -> SearchBody.Searching
    s.input.trim().length < 2 -> SearchBody.Hint
    s.searched && s.items.isEmpty() -> SearchBody.NothingFound(s.query)
    else -> SearchBody.Results
}
