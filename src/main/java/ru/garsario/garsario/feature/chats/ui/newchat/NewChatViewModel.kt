/*
 * Backs the new-chat screen. It keeps one NewChatUiState in a StateFlow and sends one-off
 * navigation and message events through a buffered channel. It also launches coroutines that open
 * a direct chat, fill the people directory or create a group. Each async branch captures an Owner
 * (user id plus session epoch) before it starts, and it writes results only while current() still
 * matches, so data fetched for one session is dropped after a logout or session switch.
 * loadContacts and onQuery share the localPeople and remotePeople caches, and onQuery is re-run
 * after the directory changes so the results follow the current query.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStore
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatsApi
import ru.garsario.garsario.feature.chats.data.db.ChatsDao
import ru.garsario.garsario.feature.contacts.data.ContactNameLookup
import ru.garsario.garsario.feature.contacts.data.ContactsRepository
import ru.garsario.garsario.feature.contacts.data.PhoneBook
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * NewChatViewModel — модель экрана «Новый чат»: переход к личной
 * переписке и создание группы по названию и участникам.
 *
 * Справочник собирается из сохранённых контактов и контактов
 * телефонной книги; поиск дополняет его удалёнными результатами.
 */
@HiltViewModel
class NewChatViewModel @Inject constructor(
    private val users: UsersRepository,
    internal val chats: ChatListRepository,
    savedState: SavedStateHandle,
    private val contactNames: ContactNameLookup,
    private val contacts: ContactsRepository,
    private val phoneBook: PhoneBook,
    internal val auth: AuthRepository,
    private val tokens: TokenStore,
    private val api: ChatsApi,
    internal val dao: ChatsDao,
) : ViewModel() {

    /** Экран открыт сразу в режиме создания группы. */
    val isGroup: Boolean =
        savedState.get<Boolean>("isGroup") == true

    /**
     * Identifies who started a request. Two Owners are equal only when both the id and the epoch
     * match, so the same user signing in again with a new epoch counts as a different owner.
     */
    internal data class Owner(val id: String, val epoch: Long)

    /**
     * Reads the user id and the session epoch inside a block synchronized on tokens. Null means
     * nobody is signed in, and every caller then does nothing.
     */
    internal fun owner(): Owner? = synchronized(tokens) {
        auth.state.value.user?.id?.let {
            Owner(it, tokens.sessionEpoch)
        }
    }

    /**
     * Checked after suspension points: false means the session changed while the request ran, and
     * its result must be dropped.
     */
    internal fun current(captured: Owner): Boolean = owner() == captured

    /**
     * Group mode is on from the start both for the group entry and for a start from a profile,
     * because the withUserId user is preselected. officialGroup follows only the isGroup flag.
     */
    internal val _state = MutableStateFlow(
        NewChatUiState(
            groupMode = isGroup ||
                savedState.get<String>("withUserId") != null,
            officialGroup = isGroup,
        ),
    )
    val state: StateFlow<NewChatUiState> = _state.asStateFlow()
    /**
     * Buffered so that create() can post events with trySend without suspending. receiveAsFlow
     * hands each event to a single collector.
     */
    internal val _events = Channel<NewChatEvent>(Channel.BUFFERED)
    val events: Flow<NewChatEvent> = _events.receiveAsFlow()

    internal var contactsJob: Job? = null
    internal var searchJob: Job? = null
    internal var openJob: Job? = null
    /**
     * localPeople holds device contacts, either saved or found in the phone book. remotePeople
     * holds the last server search hits. Both are cleared when the owner becomes null.
     */
    internal var localPeople: List<UserPick> = emptyList()
    internal var remotePeople: List<UserPick> = emptyList()

    init {
        viewModelScope.launch {
            // distinctUntilChanged skips auth updates that leave id and epoch the same.
            // collectLatest cancels the handling of the previous owner when a new one arrives.
            auth.state
                .map { owner() }
                .distinctUntilChanged()
                .collectLatest { owner ->
                    if (owner == null) {
                        // On logout all running requests stop, the cached people are forgotten,
                        // and the screen returns to plain mode, so the next user sees nothing from
                        // the last one.
                        contactsJob?.cancel()
                        searchJob?.cancel()
                        openJob?.cancel()
                        localPeople = emptyList()
                        remotePeople = emptyList()
                        _state.value = NewChatUiState(groupMode = false)
                    } else {
                        NewChatOpenHandler(this@NewChatViewModel)(owner.id to owner.epoch)
                    }
                }
        }
        /* Старт чата из профиля: пользователь withUserId сразу
         * добавлен в выбранные. */
        savedState.get<String>("withUserId")?.let { withId ->
            viewModelScope.launch {
                val owner = owner() ?: return@launch
                // A failed profile fetch, or a profile that fromJson rejects, yields null and
                // leaves the selection unchanged.
                val pick = try {
                    UserPick.fromJson(users.publicProfile(withId))
                        ?.copy(localName = contactNames.name(withId))
                } catch (e: CancellationException) {
                    // Cancellation is rethrown here and in the later catch blocks so that a
                    // cancelled coroutine really stops instead of being handled as a request
                    // error.
                    throw e
                } catch (e: Exception) {
                    null
                }
                // The isSelected check keeps the user from appearing twice if they were picked by
                // hand before the profile arrived.
                if (pick != null && current(owner)) {
                    _state.update {
                        it.copy(
                            selected = if (it.isSelected(pick.id)) {
                                it.selected
                            } else {
                                it.selected + pick
                            },
                        )
                    }
                }
            }
        }
    }

    fun beginGroup() {
        // Ignored while a chat is being created or opened, so the reset cannot interfere with
        // those requests.
        if (state.value.creating || state.value.openingId != null) return
        // officialGroup is recomputed from the admin flag, so in create() only admins reach
        // createGroup and everyone else gets createPrivate.
        _state.update {
            it.copy(
                groupMode = true,
                selected = emptyList(),
                title = "",
                openError = null,
                officialGroup = auth.state.value.user?.isAdmin == true,
            )
        }
    }

    /** Загружает сохранённые контакты и контакты телефонной книги в справочник. */
    fun loadContacts() {
        // The previous load is cancelled first, even when nobody is signed in.
        contactsJob?.cancel()
        val owner = owner() ?: return
        _state.update { it.copy(loadingContacts = true, contactsError = null) }
        contactsJob = viewModelScope.launch {
            try {
                // Without the contacts permission the device list is empty. With it, saved
                // contacts give a quick first directory before the phone book scan runs.
                localPeople = if (!phoneBook.hasPermission()) emptyList()
                else contacts.saved().orEmpty().map { it.newChatPick093() }
                if (!current(owner)) return@launch
                _state.update {
                    it.copy(directory = orderedPeople093(localPeople.filterNot { p -> p.id == owner.id }))
                }
                // Re-filters against any query the user has already typed.
                onQuery(_state.value.query)
                // A failing phone book scan only sets contactsError. The saved list stays in
                // localPeople, and loading continues to the server lookup.
                if (phoneBook.hasPermission()) {
                    try {
                        val found = contacts.findInPhoneBook().map { it.newChatPick093() }
                        if (!current(owner)) return@launch
                        localPeople = found
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        if (current(owner)) {
                            _state.update { s -> s.copy(contactsError = ApiErrors.message(e)) }
                        }
                    }
                }
                // Called with an empty query to build the directory from localPeople and
                // lookupPeople093. The search lambda also caches its hits in remotePeople, which
                // onQuery falls back to.
                val result = lookupPeople093(localPeople, "") { query ->
                    users.searchUsers(query).mapNotNull(UserPick::fromJson).also { if (current(owner)) remotePeople = it }
                }
                if (!current(owner)) return@launch
                _state.update {
                    // A lookup error replaces contactsError; without one, an earlier phone book
                    // error is kept.
                    it.copy(
                        directory = result.people.filterNot { p -> p.id == owner.id },
                        loadingContacts = false,
                        contactsError = result.error?.let(ApiErrors::message)
                            ?: it.contactsError,
                    )
                }
                onQuery(_state.value.query)
            } catch (e: CancellationException) {
                throw e
            } catch (error: Exception) {
                if (current(owner)) {
                    _state.update {
                        it.copy(
                            loadingContacts = false,
                            contactsError = ApiErrors.message(error),
                        )
                    }
                }
            }
        }
    }

    fun openPerson(user: UserPick, self: Boolean = false) {
        // Only one open or create can run at a time. openingId also tells the UI which row is
        // busy.
        if (state.value.openingId != null || state.value.creating) return
        val owner = owner() ?: return
        _state.update { it.copy(openingId = user.id, openError = null) }
        openJob = viewModelScope.launch {
            try {
                if (!current(owner)) return@launch
                val chat = run {
                    // For the own chat the API is called directly with the captured epoch; for any
                    // other user createDirect is used.
                    if (self) api.selfChat(RequestSessionEpoch(owner.epoch))
                    else chats.createDirect(user.id)
                }
                if (current(owner)) {
                    val route = directRoute093(chat, user)
                    if (self) chats.requestRefresh()
                    // send suspends when the buffer is full, so this navigation event is not
                    // dropped, unlike the trySend calls in create().
                    _events.send(NewChatEvent.Open(route))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (current(owner)) {
                    _state.update { s ->
                        s.copy(openError = ApiErrors.message(e))
                    }
                }
            } finally {
                // openingId is cleared after success, failure or cancellation alike, but only
                // while the same owner is current.
                if (current(owner)) _state.update { s -> s.copy(openingId = null) }
            }
        }
    }

    /**
     * Long titles are cut: 130 typed characters keep the first 120.
     */
    fun onTitle(value: String) =
        _state.update { it.copy(title = value.take(120)) }

    fun onQuery(value: String) {
        searchJob?.cancel()
        val owner = owner() ?: return
        // The state keeps the raw value; the trimmed copy is used only for matching and the length
        // check.
        val q = value.trim()
        // If the contacts permission was revoked after a load, device contacts are dropped and the
        // directory is rebuilt from the last server hits.
        if (!phoneBook.hasPermission() && localPeople.isNotEmpty()) {
            localPeople = emptyList()
            _state.update {
                it.copy(
                    directory = orderedPeople093(remotePeople.filterNot { p -> p.id == owner.id }),
                )
            }
        }
        // Local candidates join device contacts with the current directory, so the first filtered
        // list appears before any network call.
        val local = orderedPeople093(localPeople + state.value.directory)
        _state.update {
            it.copy(
                query = value,
                searched = true,
                searchable = q.removePrefix("@").length >= 2,
                searchError = null,
                results = local.filter { u -> u.id != owner.id && matchesNewChat093(u, q) },
            )
        }
        if (q.removePrefix("@").length >= 2) {
            searchJob = viewModelScope.launch {
                val result = lookupPeople093(local, q) { query ->
                    users.searchUsers(query).mapNotNull(UserPick::fromJson).also { if (current(owner)) remotePeople = it }
                }
                // Applied only if the raw query is still exactly the one this search started with,
                // so a slow reply cannot overwrite the results of a newer query.
                if (current(owner) && _state.value.query == value) {
                    _state.update {
                        it.copy(
                            results = orderedPeople093(result.people.filterNot { user -> user.id == owner.id }),
                            contactsError = result.error?.let(ApiErrors::message)
                                ?: it.contactsError,
                        )
                    }
                }
            }
        }
    }

    fun toggle(user: UserPick) =
        _state.update { s ->
            s.copy(
                selected = if (s.isSelected(user.id)) {
                    // Tapping a selected user removes them by id; otherwise the user is appended.
                    s.selected.filter { it.id != user.id }
                } else {
                    s.selected + user
                },
            )
        }

    fun remove(id: String) =
        _state.update { s -> s.copy(selected = s.selected.filter { it.id != id }) }

    fun create() {
        // A single snapshot supplies the title, ids and group type, even if the user edits the
        // form while the request runs.
        val live = _state.value
        if (live.creating) return
        if (live.selected.isEmpty()) {
            // With nobody selected a hint is sent and no request starts.
            _events.trySend(NewChatEvent.Message("Выберите участников"))
            return
        }
        val title = newChatTitle(live.title, live.selected)
        val ids = live.selected.map { it.id }
        val owner = owner() ?: return
        // creating is reset only on failure; on success the Open event leads the screen away.
        _state.update { it.copy(creating = true) }
        viewModelScope.launch {
            try {
                if (!current(owner)) return@launch
                val chat = if (live.officialGroup) {
                    chats.createGroup(title, ids)
                } else {
                    chats.createPrivate(title, ids)
                }
                if (!current(owner)) return@launch
                // The chat id must be a JSON primitive under "id". Otherwise error() throws, and
                // the catch below turns that into a message and clears creating.
                val id = (chat["id"] as? JsonPrimitive)?.content
                    ?: error("сервер не вернул id чата")
                _events.trySend(
                    NewChatEvent.Open(
                        ChatRoute(
                            chatId = id,
                            title = title,
                            type = if (live.officialGroup) "group" else "private",
                        ),
                    ),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (current(owner)) {
                    _state.update { it.copy(creating = false) }
                    _events.trySend(NewChatEvent.Message(ApiErrors.message(e)))
                }
            }
        }
    }
}
