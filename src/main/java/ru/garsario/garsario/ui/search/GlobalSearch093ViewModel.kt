/*
 * Builds the global search screen state by combining a paged remote search session, the cached
 * chat list, saved recent queries and matched device contacts. Every background step captures an
 * owner key, the user id plus token session epoch, and drops its result if the key has changed by
 * the time it finishes, so one account's data never lands after another signs in. A change of user
 * resets the session, the lists and the error, then reloads the recents and contacts.
 */
package ru.garsario.garsario.ui.search

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.ChatsApi
import ru.garsario.garsario.feature.chats.ui.search.searchHitRoute
import ru.garsario.garsario.feature.contacts.data.ContactActions
import ru.garsario.garsario.feature.contacts.data.ContactsRepository
import ru.garsario.garsario.feature.contacts.data.MatchedContact

@HiltViewModel
class GlobalSearch093ViewModel @Inject constructor(
    api: ChatsApi,
    private val chats: ChatListRepository,
    private val contacts: ContactsRepository,
    private val actions: ContactActions,
    private val recentStore: GlobalSearch093RecentStore,
    private val auth: AuthRepository,
    private val tokens: TokenStorage,
    @param:ApplicationContext @field:ApplicationContext private val context: Context,
) : ViewModel() {
    /**
     * The running recents-and-contacts load, kept so a new refresh can cancel it first.
     */
    private var directoryJob: Job? = null

    /**
     * The session calls this lambda with the owner key it captured and also gets ::owner, so
     * searchGlobal093Captured can compare them around the api call.
     */
    private val session = GlobalSearch093Session(
        viewModelScope,
        ::owner,
        { input, category, cursor, ownerKey ->
            searchGlobal093Captured(tokens, ownerKey, ::owner, input, category, cursor) { query, rawCategory, after, limit, epoch ->
                api.searchGlobal(query, rawCategory, after, limit, epoch)
            }
        },
    )

    private val recent = MutableStateFlow<List<GlobalSearch093Recent>>(emptyList())
    private val people = MutableStateFlow<List<MatchedContact>>(emptyList())
    /**
     * Set only by openContact and cleared whenever the user changes.
     */
    val actionError = MutableStateFlow<String?>(null)

    init {
        // Only distinct user ids get through, including the first one collected, so the initial
        // directory load also happens here.
        viewModelScope.launch { auth.state.map { it.user?.id }.distinctUntilChanged().collect {
            session.ownerChanged()
            people.value = emptyList()
            recent.value = emptyList()
            actionError.value = null
            refreshPrivateDirectory()
        } }
    }

    /** Key of the signed-in account and its token session, or null when signed out. */
    private fun owner(): String? = synchronized(tokens) {
        // Null when there is no user or no access token. For example, user "42" with epoch 3 gives
        // "42:3", so signing in again with the same id but a new epoch still counts as a different
        // owner.
        auth.state.value.user?.id
            ?.takeIf { tokens.accessToken() != null }
            ?.let { "$it:${tokens.sessionEpoch}" }
    }

    fun refreshPrivateDirectory() {
        // Cancelled even when signed out, so an older load cannot finish afterwards.
        directoryJob?.cancel()
        val owner = owner() ?: return
        // Cleared at once so the previous contacts are not shown while the new ones load.
        people.value = emptyList()
        directoryJob = viewModelScope.launch {
            // Checked again because the coroutine may start after the owner has changed.
            if (owner() != owner) return@launch
            try {
                val history = recentStore.read()
                if (owner() == owner) recent.value = history
            } catch (e: CancellationException) {
                // Rethrown so cancel() really stops the job. Any other failure keeps the current
                // recents.
                throw e
            } catch (e: Exception) {
            }
            // Contacts are read only while READ_CONTACTS is granted.
            if (owner() != owner ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED
            ) return@launch
            try {
                val matched = contacts.saved().orEmpty()
                // Owner and permission are checked again because either may change while saved()
                // runs.
                if (owner() == owner &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
                    PackageManager.PERMISSION_GRANTED
                ) people.value = matched
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the list is left empty.
                if (owner() == owner) people.value = emptyList()
            }
        }
    }

    /**
     * Local chat and contact matches are built only when no category is selected. History and the
     * full chat list are always passed. Upstreams stay active for 5 seconds after the last
     * subscriber leaves.
     */
    val state: StateFlow<GlobalSearch093Ui> = combine(session.state, chats.current, recent, people) { filters, allChats, history, matchedPeople ->
        GlobalSearch093Ui(
            filters,
            if (filters.category == null) globalSearch093LocalChats(allChats, filters.input) else emptyList(),
            if (filters.category == null) globalSearch093LocalContacts(matchedPeople, filters.input) else emptyList(),
            history,
            allChats,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), GlobalSearch093Ui())

    fun input(value: String) = session.input(value)

    fun clear() = session.clear()

    fun category(value: GlobalSearch093Category) {
        // Choosing the category that is already selected clears the filter.
        session.category(if (session.state.value.category == value) null else value)
    }

    fun loadMore() = session.loadMore()

    fun searchNow() {
        session.searchNow()
        // An explicit search is saved without a chat id.
        rememberSearch(null)
    }

    fun useRecent(value: GlobalSearch093Recent) {
        session.input(value.query)
        // Reusing a recent query does not save it again.
        session.searchNow()
    }

    fun clearRecents() {
        val owner = owner() ?: return
        viewModelScope.launch {
            if (owner() != owner) return@launch
            try {
                recentStore.clear()
                if (owner() == owner) recent.value = emptyList()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
    }

    private fun rememberSearch(chatId: String?) {
        val owner = owner() ?: return
        // The input is trimmed, so "  cat " is saved as "cat".
        val value = GlobalSearch093Recent(session.state.value.input.trim(), chatId)
        viewModelScope.launch {
            if (owner() != owner) return@launch
            try {
                recentStore.add(value)
                if (owner() == owner) {
                    // The list is read back from the store instead of being built here, so it
                    // shows exactly what the store kept.
                    val history = recentStore.read()
                    if (owner() == owner) recent.value = history
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
    }

    fun hitRoute(hit: GlobalSearch093Hit): ChatRoute {
        // Saved with the chat id. familyId is null if the chat is not in the local list.
        rememberSearch(hit.message.chatId)
        return searchHitRoute(hit.message, chats.chat(hit.message.chatId)?.familyId)
    }

    fun chatRoute(chat: ChatSummary): ChatRoute {
        rememberSearch(chat.id)
        return ChatRoute(
            chatId = chat.id,
            title = chat.title.orEmpty(),
            peerId = chat.peerId,
            type = chat.type,
            systemKey = chat.systemKey,
            avatarUrl = chat.avatarUrl,
            familyId = chat.familyId,
        )
    }

    /**
     * navigate runs inside a viewModelScope coroutine, and only if the owner is unchanged after
     * directChat returns.
     */
    fun openContact(contact: MatchedContact, navigate: (ChatRoute) -> Unit) {
        val owner = owner() ?: return
        viewModelScope.launch {
            if (owner() != owner) return@launch
            actionError.value = null
            try {
                val route = actions.directChat(contact)
                if (owner() == owner) {
                    rememberSearch(route.chatId)
                    navigate(route)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (owner() == owner) actionError.value = "Не удалось открыть чат с контактом"
            }
        }
    }
}
