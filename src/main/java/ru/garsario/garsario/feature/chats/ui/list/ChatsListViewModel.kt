/*
 * Drives the chat list screen. The repository's chats, load flag, missed calls, account and
 * favorites form a Base. state then combines that Base with flags, view settings, typing signals,
 * contact names, presence and channel discovery, and turns them into a ChatsListUiState through
 * build and buildChatsListState. load, pullRefresh, onReconnected and socket events keep the data
 * current, while setQuery and refreshDirectory fill discovery and channelAction edits it
 * optimistically. Each change of signed-in account cancels running jobs, resets flags, view,
 * typing and discovery, and reloads. Most asynchronous results are applied only if the account
 * that started them is still signed in.
 */
package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.chat.TypingSignal
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.channels.ChannelHeaders
import ru.garsario.garsario.feature.channels.ChannelsApi
import ru.garsario.garsario.feature.channels.string
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.LiveChatPresence
import ru.garsario.garsario.feature.chats.ui.newchat.UserPick
import ru.garsario.garsario.feature.contacts.data.ContactNames
import ru.garsario.garsario.feature.reads.data.ReadsRepository
import ru.garsario.garsario.feature.safety.data.ReportedContent
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.settings.ui.SettingsBadge
import ru.garsario.garsario.feature.shell.HomeTab
import ru.garsario.garsario.feature.shell.HomeTabs
import ru.garsario.garsario.feature.statuses.data.StatusAvatarLookup093
import ru.garsario.garsario.feature.statuses.data.StatusesRepository
import ru.garsario.garsario.feature.statuses.ui.StatusAvatarStage093
import ru.garsario.garsario.feature.statuses.ui.StatusAvatarState093
import ru.garsario.garsario.feature.users.data.UsersRepository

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
    val personal = personalChats(list)
    val main = mainChats(personal)
    // Ids of personal chats. Selected ids outside this set are dropped from the state, so the
    // selection never names a chat that is no longer listed.
    val personalIds = personal.mapTo(mutableSetOf()) { it.id }
    // Loaded data wins over errors. Failed shows only when the last load failed and no load is
    // running, so failed=true together with loading=true still renders Loading.
    val content = when {
        hasLoaded -> ChatsListBody.Ready
        flags.failed && !flags.loading -> ChatsListBody.Failed
        else -> ChatsListBody.Loading
    }
    // While searching, look through all personal chats; otherwise only through the main chats.
    val filtered = if (view.query.isBlank()) filterChats(main, view.filter, favorites, view.query)
    else filterChats(personal, view.filter, favorites, view.query)
    val archived = archivedChats(personal)
    val families = familyTabs(list)

    // unreadChats counts only main chats, even while a query searches all personal chats.
    return ChatsListUiState(
        body = content,
        personal = personal,
        shown = filtered,
        archived = archived,
        families = families,
        missedCalls = missedCalls,
        isAdmin = isAdmin,
        refreshing = flags.refreshing,
        myId = meId,
        filter = view.filter,
        query = view.query,
        unreadChats = main.count { it.hasUnread },
        favorites = favorites,
        typing = typing
            .mapNotNull { (id, signal) ->
                val chat = personal.firstOrNull { it.id == id } ?: return@mapNotNull null
                // Typing signals for chat ids that are not among personal chats are dropped. The
                // label also depends on whether the chat is direct.
                id to typingLabel(signal, chat.isDirect)
            }
            .toMap(),
        selected = view.selected.filterTo(mutableSetOf()) { it in personalIds },
    )
}

/** Human text for a pin failure: a 400 gets the pin-limit message; anything else falls back to the API error text. */
fun pinErrorText(e: Throwable): String = when (ApiErrors.status(e)) {
    400 -> PIN_LIMIT_TEXT
    else -> ApiErrors.message(e)
}

/**
 * State lives in private MutableStateFlows. Public methods only update them or launch work in
 * viewModelScope, and state recombines on every change.
 */
@HiltViewModel
class ChatsListViewModel @Inject constructor(
    private val chats: ChatListRepository,
    private val reads: ReadsRepository,
    internal val missed: MissedCalls,
    private val socket: SocketService,
    private val homeTabs: HomeTabs,
    private val auth: AuthRepository,
    private val contactNames: ContactNames,
    private val livePresence: LiveChatPresence,
    private val channelApi: ChannelsApi,
    private val users: UsersRepository,
    private val disk: JsonDiskCache,
    private val channelHeaders: ChannelHeaders,
    settingsBadge: SettingsBadge,
    private val statuses: StatusesRepository,
    private val localSettings: LocalSettings,
    private val appSettings: AppSettingsRepository,
    private val reported: ReportedContent,
) : ViewModel() {
    val settingsCount = settingsBadge.count
    /**
     * One lookup instance serves all avatar requests. openAvatar tells it the current account
     * before each resolve.
     */
    private val avatarLookup = StatusAvatarLookup093()

    /**
     * Job of the running avatar status lookup. It is cancelled by dismissAvatarStatus and on
     * account change.
     */
    private var avatarJob: Job? = null
    /**
     * Generation counter for avatar requests. Each dismissal or account change increments it, and
     * a lookup whose captured value no longer matches discards its result.
     */
    private var avatarRequest = 0L

    /**
     * Null means no avatar status sheet is shown. Otherwise the state carries its request
     * generation, so late results can check they still own it.
     */
    private val _avatarStatus = MutableStateFlow<StatusAvatarState093?>(null)
    internal val avatarStatus: StateFlow<StatusAvatarState093?> = _avatarStatus.asStateFlow()

    /**
     * Buffered one-shot events asking the UI to open a chat's plain avatar, paired with the
     * account id at request time. receiveAsFlow hands each event to a single collector.
     */
    private val _avatarChat = Channel<Pair<String?, ChatSummary>>(Channel.BUFFERED)
    internal val avatarChat: Flow<Pair<String?, ChatSummary>> = _avatarChat.receiveAsFlow()

    /**
     * Wall-clock time of the last successful list refresh. It stays zero until one succeeds, so
     * the first reconnect is not skipped as too recent.
     */
    private var lastFreshAt = 0L
    private var loadJob: Job? = null

    /**
     * Loading, failed and refreshing flags. load sets loading and failed; pullRefresh sets
     * refreshing and may also set failed.
     */
    private val _flags = MutableStateFlow(ListFlags())

    /** Закэшированные строки каналов с прошлого запуска (ещё до online-сверки). */
    private val cachedChannels = (disk.peek("channels_mine") as? JsonArray).orEmpty()
        .mapNotNull { it as? JsonObject }.mapNotNull { o ->
            channelHeaders.remember(auth.state.value.user?.id, o)
            // channelHeaders.remember sees every cached object, including ones channelChatRow
            // cannot parse. Unparseable rows are dropped instead of failing construction.
            runCatching { channelChatRow(o) }.getOrNull()
        }

    /**
     * savedChats is true only when the disk holds exactly JsonPrimitive(true) under
     * chats_list_loaded. Any other or missing value counts as false.
     */
    private val initialDiscovery = Discovery(
        mine = cachedChannels,
        savedChats = disk.peek("chats_list_loaded") == JsonPrimitive(true),
    )
    private val _discovery = MutableStateFlow(initialDiscovery)
    private var discoveryAccount = auth.state.value.user?.id
    /**
     * Account the disk cache was read for at construction. init reuses initialDiscovery only when
     * this same account is signed in.
     */
    private val initialDiscoveryAccount = auth.state.value.user?.id
    /**
     * Row ids with a channel action pending. add returning false rejects a second action on the
     * same row. While the set is non-empty, refreshDirectory does nothing, so a server list cannot
     * overwrite optimistic rows.
     */
    private val channelActionsInFlight = mutableSetOf<String>()

    /** Эфемерные UI-настройки, не выживающие пересоздание процесса. */
    private val _view = MutableStateFlow(ListView())

    /** Кто сейчас пишет: чатId → сигнал. Живёт короткими сроками (снимается по TTL/«стоп»). */
    private val _typing = MutableStateFlow<Map<String, TypingSignal>>(emptyMap())

    /** Собеседники, чьё присутствие видно на экране (нужно для подписки на их статус). */
    private val visiblePeers = MutableStateFlow<Set<String>>(emptySet())

    /** Экран реально показан. */
    private val screenActive = MutableStateFlow(false)

    /**
     * Started eagerly, so presence tracking follows visiblePeers and screenActive for the view
     * model's whole life, not only while state has subscribers.
     */
    private val onlinePeers: StateFlow<Set<String>> =
        livePresence.observe(visiblePeers, screenActive)
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /**
     * Eager, so favorites.value is current when favoriteSelected and the initial state read it
     * synchronously.
     */
    private val favorites: StateFlow<Set<String>> =
        chats.favorites.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /**
     * mine holds the user's channel rows. channels and users hold global search results for the
     * current query, and searching and error describe that search. savedChats is the disk flag
     * saying a list was loaded before.
     */
    private data class Discovery(
        val mine: List<ChatSummary> = emptyList(),
        val channels: List<ChatSummary> = emptyList(),
        val users: List<UserPick> = emptyList(),
        val searching: Boolean = false,
        val error: String? = null,
        val savedChats: Boolean = false,
    )

    /**
     * A missing user maps to a null id and isAdmin false.
     */
    private val account: Flow<Account> =
        auth.state.map { session -> Account(session.user?.id, session.user?.isAdmin == true) }

    private val base: Flow<Base> = combine(
        chats.current,
        chats.loaded,
        missed.count,
        account,
        favorites,
        ::Base,
    )

    /**
     * Nested combines group seven sources into four arguments. Channel rows from discovery are
     * merged into the chat list. The list counts as loaded when the repository says so, the disk
     * flag is set or any channel row is cached, so cached data shows as Ready before the network
     * answers. Upstream stops five seconds after the last subscriber leaves. The initial value is
     * built synchronously from current values, without presence or search results.
     */
    val state: StateFlow<ChatsListUiState> = combine(
        base,
        combine(_flags, _view, _typing, ::Triple),
        combine(contactNames.names, onlinePeers, ::Pair),
        _discovery,
    ) { chatBase, viewState, names, discovery ->
        val (flags, view, typing) = viewState
        val (nameMap, online) = names
        // build applies contact names to titles and sender names before the list is filtered and
        // counted.
        val enriched = build(
            chatBase.copy(
                list = mergeChannelRows(chatBase.list, discovery.mine),
                loaded = chatBase.loaded || discovery.savedChats || discovery.mine.isNotEmpty(),
            ),
            flags, view, typing, nameMap,
        )
        // Search results already among the shown chats are left out of foundChannels, so a channel
        // is not listed twice.
        val existingIds = enriched.shown.mapTo(HashSet()) { it.id }
        enriched.copy(
            onlinePeers = online,
            foundChannels = discovery.channels.filterNot { it.id in existingIds },
            foundUsers = discovery.users,
            searchingGlobal = discovery.searching,
            globalError = discovery.error,
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        build(
            Base(
                mergeChannelRows(chats.current.value, initialDiscovery.mine),
                chats.loaded.value || initialDiscovery.savedChats || initialDiscovery.mine.isNotEmpty(),
                missed.count.value.toInt(),
                Account(auth.state.value.user?.id, auth.state.value.user?.isAdmin == true),
                favorites.value,
            ),
            _flags.value, _view.value, _typing.value,
        ),
    )

    /**
     * One-shot error texts for the UI. trySend never suspends; it fails instead when the buffer is
     * full.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    /**
     * Row commands report their texts through the same messages channel.
     */
    val commands = ChatRowCommands(chats, viewModelScope) { _messages.trySend(it) }
    /**
     * Per-chat TTL jobs that clear a typing signal. applyTyping replaces a chat's job on each new
     * signal.
     */
    private val typingJobs = HashMap<String, Job>()
    private var directoryJob: Job? = null

    /**
     * True only when the given id matches the signed-in user, and false whenever no user is signed
     * in.
     */
    internal fun avatarAccountIsCurrent(account: String): Boolean =
        auth.state.value.user?.id == account

    /**
     * Incrementing the generation before cancelling makes any lookup that still finishes ignore
     * its result.
     */
    internal fun dismissAvatarStatus() {
        avatarRequest += 1
        avatarJob?.cancel()
        _avatarStatus.value = null
    }

    /**
     * This is a no-op when no avatar state is shown, and so is showAvatarStatuses.
     */
    internal fun showAvatarPhoto() {
        _avatarStatus.update { it?.copy(stage = StatusAvatarStage093.Photo) }
    }

    internal fun showAvatarStatuses() {
        _avatarStatus.update { it?.copy(stage = StatusAvatarStage093.Viewer) }
    }

    /**
     * For a direct chat's peer, shows a status choice when that peer has statuses; otherwise it
     * asks the UI to open the plain avatar.
     */
    internal fun openAvatar(chat: ChatSummary) {
        dismissAvatarStatus()
        val account = auth.state.value.user?.id
        val peerId = chat.peerId
        // Non-direct chats, blocked peers, a signed-out user or a missing peer id skip the lookup
        // and open the plain avatar at once. The account sent may be null.
        if (!chat.isDirect || chat.peerBlocked || account == null || peerId.isNullOrBlank()) {
            _avatarChat.trySend(account to chat)
            return
        }
        // The generation is captured after dismissAvatarStatus has incremented it.
        val request = avatarRequest
        avatarLookup.accountChanged(account)
        // The sheet appears immediately with the chat title and avatar while statuses load.
        _avatarStatus.value = StatusAvatarState093(
            request = request,
            account = account,
            title = chat.title.orEmpty(),
            avatarUrl = chat.avatarUrl,
        )
        avatarJob = viewModelScope.launch {
            // runCatching turns any failure of the lookup into null.
            val items = runCatching { avatarLookup.resolve(account, peerId) { statuses.byAuthor(it) } }.getOrNull()
            // A stale or failed lookup (null) drops the state; no statuses fall back to the plain avatar.
            if (avatarRequest != request || auth.state.value.user?.id != account) return@launch
            // Each branch rechecks that the shown state still belongs to this request before
            // touching it.
            when {
                items == null -> if (_avatarStatus.value?.request == request) _avatarStatus.value = null
                items.isEmpty() -> {
                    if (_avatarStatus.value?.request == request) _avatarStatus.value = null
                    // send may suspend until the UI collects, if the buffer is full.
                    _avatarChat.send(account to chat)
                }
                else -> if (_avatarStatus.value?.request == request) {
                    _avatarStatus.value = _avatarStatus.value?.copy(items = items, stage = StatusAvatarStage093.Choice)
                }
            }
        }
    }

    /**
     * The account collector also fires for the initial account, so load is reached from it as well
     * as from the direct call below. load ignores a call while its job is active.
     */
    init {
        viewModelScope.launch {
            auth.state.map { it.user?.id }.distinctUntilChanged().collectLatest { id ->
                loadJob?.cancel()
                directoryJob?.cancel()
                avatarJob?.cancel()
                loadJob = null
                directoryJob = null
                avatarJob = null
                // Invalidates any avatar lookup started for the previous account.
                avatarRequest += 1
                _avatarStatus.value = null
                // Pending channel actions of the old account must not block refreshDirectory.
                // Their completions check the account and skip their updates.
                channelActionsInFlight.clear()
                _flags.value = ListFlags()
                _view.value = ListView()
                _typing.value = emptyMap()
                visiblePeers.value = emptySet()
                // Signed out keeps only the saved-list flag. Cached channel rows are reused only
                // while the account they were loaded for is signed in; another account starts empty.
                val cached = when {
                    // Signed out: no channel rows, only the saved-list disk flag.
                    id == null -> Discovery(savedChats = disk.peek("chats_list_loaded") == JsonPrimitive(true))
                    // The account the disk cache was read for gets those cached rows back.
                    id == initialDiscoveryAccount -> initialDiscovery
                    else -> Discovery()
                }
                discoveryAccount = id
                _discovery.value = cached
                if (id == null) chats.resetLoaded()
                // load runs on every account change, including sign-out.
                load()
            }
        }
        load()
        // Socket events are handled for the view model's whole life. Most go to repository methods
        // that patch the list; typing, reconnects and channel changes are handled here.
        viewModelScope.launch {
            socket.events.collect { event ->
                when (event) {
                    is SocketEvent.MessageNew, is SocketEvent.ReadUpdated -> chats.upsertFrom(event)
                    is SocketEvent.TypingUpdate ->
                        applyTyping(event.chatId, TypingSignal(event.typing, event.label))
                    is SocketEvent.ChatFavoriteUpdated ->
                        chats.applyFavoriteEvent(event.chatId, event.userId, event.isFavorite)
                    is SocketEvent.ChatCleared -> chats.applyChatClearedEvent(event.chatId, event.userId)
                    is SocketEvent.ChatPinUpdated -> chats.applyPinEvent(event.chatId, event.userId, event.isPinned)
                    is SocketEvent.ChatMuteUpdated -> chats.applyMuteEvent(event.chatId, event.userId, event.isMuted)
                    is SocketEvent.MessageDeleted,
                    is SocketEvent.MessageEdited,
                    is SocketEvent.MessageReaction ->
                        chats.applyContentChangeEvent(event)
                    is SocketEvent.Reconnected -> onReconnected()
                    // Channel changes reload the channel directory (as ChatsListEventCollector did).
                    is SocketEvent.Channels -> refreshDirectory()
                    else -> Unit
                }
            }
        }
    }

    /**
     * Contact names override the titles of direct chats whose peerId has a saved name, and the
     * sender names whose lastSenderId has one. For example, names {u1 to X} gives a direct chat
     * with peerId u1 the title X. Without a match, the server values stay. The default argument
     * lets the initial state use the current name map.
     */
    private fun build(
        b: Base,
        f: ListFlags,
        v: ListView,
        t: Map<String, TypingSignal>,
        names: Map<String, String> = contactNames.names.value,
    ): ChatsListUiState {
        val effective = b.list.map { chat ->
            val visibleTitle = chat.takeIf { it.isDirect }?.peerId?.let(names::get) ?: chat.title
            chat.copy(
                title = visibleTitle,
                lastSenderName = chat.lastSenderId?.let(names::get) ?: chat.lastSenderName,
            )
        }
        return buildChatsListState(
            list = effective,
            hasLoaded = b.loaded,
            missedCalls = b.missed,
            isAdmin = b.account.isAdmin,
            flags = f,
            view = v,
            meId = b.account.id,
            favorites = b.favorites,
            typing = t,
        )
    }

    /**
     * Single-flight: a call while a load runs does nothing. loading is set and failed is cleared
     * before the refresh. If the job is cancelled on account change, the flag update below is
     * skipped, but the reset there restores default flags.
     */
    private fun load() {
        if (loadJob?.isActive == true) return
        _flags.update { it.copy(loading = true, failed = false) }
        loadJob = viewModelScope.launch {
            val ok = refreshList()
            _flags.update { it.copy(loading = false, failed = !ok) }
        }
    }

    /**
     * Returns whether the chat list refresh succeeded. The channel directory refresh is only
     * launched here, not awaited, and its result does not count.
     */
    private suspend fun refreshList(): Boolean {
        val accountId = auth.state.value.user?.id
        refreshDirectory()
        val ok = chats.refresh()
        if (ok) {
            lastFreshAt = System.currentTimeMillis()
            // The saved-list flag is written only when a user was signed in at the start and is
            // still the same user. A result that lands after an account switch therefore does not
            // mark the new list as saved.
            if (accountId != null && auth.state.value.user?.id == accountId) {
                disk.write("chats_list_loaded", kotlinx.serialization.json.JsonPrimitive(true))
            }
        }
        return ok
    }

    /**
     * Ignored while a load runs or when the list refreshed less than 5000 ms ago. For example,
     * lastFreshAt 10000 and now 13000 gives 3000 and skips. A loaded list refreshes quietly
     * without touching flags; otherwise a full load shows the loading state.
     */
    private fun onReconnected() {
        if (loadJob?.isActive == true) return
        // список обновлялся меньше 5 с назад
        if (System.currentTimeMillis() - lastFreshAt < 5_000) return
        if (chats.loaded.value) {
            viewModelScope.launch { refreshList() }
            return
        }
        load()
    }

    fun retry() = load()

    /**
     * Ignored while a pull is running. failed is set only when the refresh failed and the
     * repository has not loaded, so a failed pull over existing content keeps that content on
     * screen. Read state and missed calls refresh afterwards in child jobs whose errors are
     * swallowed.
     */
    fun pullRefresh() {
        if (_flags.value.refreshing) return
        _flags.update { it.copy(refreshing = true) }
        viewModelScope.launch {
            val ok = refreshList()
            _flags.update { it.copy(refreshing = false, failed = !ok && !chats.loaded.value) }
            launch { runCatching { reads.refresh() } }
            launch { runCatching { missed.refresh() } }
        }
    }

    /**
     * Reloads the channel directory, subject to refreshDirectory's guards, and the missed-call
     * count.
     */
    fun onResumed() {
        refreshDirectory()
        viewModelScope.launch { missed.refresh() }
    }

    fun setFilter(f: ChatFilter) = _view.update { it.copy(filter = f) }

    /**
     * The running global search; each new query cancels it.
     */
    private var searchJob: Job? = null

    /**
     * Every call stores the query, cancels the previous search and clears its results first, so
     * stale results never show for a new query.
     */
    fun setQuery(q: String) {
        _view.update { it.copy(query = q) }
        searchJob?.cancel()
        _discovery.update {
            it.copy(channels = emptyList(), users = emptyList(), searching = false, error = null)
        }
        val query = discoveryQuery(q)
        // Normalised queries shorter than two characters make no network search.
        if (query.length < 2) return
        _discovery.update { it.copy(searching = true) }
        val account = auth.state.value.user?.id
        searchJob = viewModelScope.launch {
            // Debounce: typing again within 350 ms cancels this job before any request is made.
            delay(350)
            var error: String? = null
            // Channel and people searches run one after the other. Each failing part yields an
            // empty list, and if both fail, the people error replaces the channel error.
            val channels = try {
                channelApi.list(query).onEach { channelHeaders.remember(account, it) }
                    .map(::channelChatRow)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = ApiErrors.message(e)
                emptyList()
            }
            val people = try {
                users.searchUsers(query)
                    .mapNotNull { UserPick.fromJson(it) }
                    .filterNot { it.id == account }
                    .map { it.copy(localName = contactNames.names.value[it.id]) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = ApiErrors.message(e)
                emptyList()
            }
            // Results are dropped if the account changed or the query moved on while the requests
            // ran.
            if (auth.state.value.user?.id == account && _view.value.query == q) {
                _discovery.update {
                    it.copy(channels = channels, users = people, searching = false, error = error)
                }
            }
        }
    }

    /**
     * Skipped while a channel action is pending, while a directory fetch runs, or when signed out.
     */
    private fun refreshDirectory() {
        if (channelActionsInFlight.isNotEmpty()) return
        if (directoryJob?.isActive == true) return
        val account = auth.state.value.user?.id ?: return
        directoryJob = viewModelScope.launch {
            try {
                val channels = mutableListOf<kotlinx.serialization.json.JsonObject>()
                var cursor: String? = null
                // Pages through the user's channels, using the last item's id as the next cursor.
                do {
                    val page = channelApi.mine(cursor)
                    channels += page
                    // Another page is fetched only after a page of 30 or more whose last id
                    // differs from the current cursor. For example, a full page ending in id A
                    // sets cursor A, while a 12-item page stops. A last item without a primitive
                    // id also stops paging.
                    val next = (page.lastOrNull()?.get("id") as? JsonPrimitive)?.content
                    // неполная страница или курсор не сдвинулся — листать дальше нечего
                    val more = page.size >= 30 && next != null && next != cursor
                    cursor = next
                } while (more)
                // Rows, headers and the disk cache update only if the same account is still signed
                // in. On any error the previous rows stay.
                if (auth.state.value.user?.id == account) {
                    channels.forEach { channelHeaders.remember(account, it) }
                    _discovery.update { it.copy(mine = channels.map(::channelChatRow)) }
                    disk.write("channels_mine", JsonArray(channels))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // при ошибке остаётся прежний список каналов
            }
        }
    }

    /**
     * Only channel rows are accepted, and only one action per row at a time.
     */
    fun channelAction(action: ChannelAction, row: ChatSummary) {
        if (row.type != "channel" || !channelActionsInFlight.add(row.id)) return
        val account = auth.state.value.user?.id
        if (account == null) {
            channelActionsInFlight.remove(row.id)
            return
        }
        // Chat rows carry a channel: prefix, and the API takes the bare id.
        val channelId = row.id.removePrefix("channel:")
        // Stops a running directory fetch so it cannot overwrite the optimistic row.
        // refreshDirectory then stays blocked until this action finishes.
        directoryJob?.cancel()
        // The optimistic row; Leave keeps the row until the server confirms.
        val next = when (action) {
            ChannelAction.Pin -> row.copy(pinned = true)
            ChannelAction.Unpin -> row.copy(pinned = false)
            ChannelAction.Mute -> row.copy(muted = true)
            ChannelAction.Unmute -> row.copy(muted = false)
            ChannelAction.Leave -> row
        }
        _discovery.update { d -> d.copy(mine = d.mine.map { if (it.id == row.id) next else it }) }
        viewModelScope.launch {
            runCatching {
                when (action) {
                    ChannelAction.Pin -> channelApi.pin(channelId, buildJsonObject { put("pinned", true) })
                    ChannelAction.Unpin -> channelApi.pin(channelId, buildJsonObject { put("pinned", false) })
                    ChannelAction.Mute -> channelApi.mute(channelId, buildJsonObject { put("muted", true) })
                    ChannelAction.Unmute -> channelApi.mute(channelId, buildJsonObject { put("muted", false) })
                    ChannelAction.Leave -> channelApi.unsubscribe(channelId)
                }
            }.onSuccess {
                // A result for a previous account leaves the current rows and cache alone.
                if (auth.state.value.user?.id != account) return@onSuccess
                // A confirmed leave removes the row, its cached chat data and its header.
                if (action == ChannelAction.Leave) {
                    _discovery.update { d -> d.copy(mine = d.mine.filterNot { it.id == row.id }) }
                    disk.remove("chat:${row.id}")
                    disk.remove("chat_meta:${row.id}")
                    channelHeaders.remove(channelId)
                }
                // The cache is rebuilt from the current rows. Rows with no cached server JSON
                // get a minimal object built from the row itself.
                val cached = (disk.peek("channels_mine") as? JsonArray).orEmpty()
                    .mapNotNull { it as? JsonObject }.associateBy { it.string("id") }
                disk.write(
                    "channels_mine",
                    JsonArray(_discovery.value.mine.map { channel ->
                        val id = channel.id.removePrefix("channel:")
                        val raw = cached[id] ?: buildJsonObject {
                            put("id", id)
                            put("name", channel.title.orEmpty())
                            put("avatarUrl", channel.avatarUrl)
                        }
                        // pinned and muted from the current row replace the cached values, so the
                        // disk reflects the optimistic state.
                        JsonObject(raw + mapOf("pinned" to JsonPrimitive(channel.pinned), "muted" to JsonPrimitive(channel.muted)))
                    }),
                )
            }.onFailure {
                // On failure the original row is restored and the error shown, unless the account
                // changed.
                if (account == auth.state.value.user?.id) {
                    _discovery.update { d -> d.copy(mine = d.mine.map { if (it.id == row.id) row else it }) }
                    _messages.trySend(ApiErrors.message(it))
                }
            }
            // Released after success or failure, so the next action on this row and later
            // directory refreshes can run.
            channelActionsInFlight.remove(row.id)
        }
    }

    /** Таб «Статусы»: открывает этот таб шелла. */
    fun openStatuses() = homeTabs.select(HomeTab.Statuses)

    /** Видимые чаты → собеседники, за чьим присутствием следим. */
    fun visibleChats(ids: Set<String>) {
        // Only shown direct chats with an unblocked peer contribute, and ids not currently shown
        // are ignored. The resulting set feeds the presence subscription.
        visiblePeers.value = state.value.shown
            .filter { it.id in ids && it.isDirect && !it.peerBlocked }
            .mapNotNull { it.peerId }.toSet()
    }

    /**
     * Screen visibility gates the presence subscription together with visiblePeers.
     */
    fun presenceActive(active: Boolean) {
        screenActive.value = active
    }

    // MARK: — выбор чатов

    fun toggleSelected(chatId: String) = _view.update { v ->
        v.copy(
            selected = if (chatId in v.selected) v.selected - chatId else v.selected + chatId,
        )
    }

    fun clearSelection() = _view.update { it.copy(selected = emptySet()) }
    /**
     * Reads the selected rows from the current state, then clears the selection before any command
     * runs.
     */
    private fun takeSelection(): List<ChatSummary> = state.value.selectedChats.also { clearSelection() }

    /**
     * Channel rows are not sent to the pin command, but they still count when allHave picks the
     * target value.
     */
    fun pinSelected() {
        val rows = takeSelection()
        val target = !allHave(rows, ChatSummary::pinned)
        viewModelScope.launch { commands.pin(rows.filter { it.type != "channel" }, target) }
    }

    /**
     * Same rule as pinSelected: channel rows count for the target but are not muted by the
     * command.
     */
    fun muteSelected() {
        val rows = takeSelection()
        val target = !allHave(rows, ChatSummary::muted)
        viewModelScope.launch { commands.mute(rows.filter { it.type != "channel" }, target) }
    }

    /**
     * Favorites use the ids of all selected rows, channels included.
     */
    fun favoriteSelected() {
        val rows = takeSelection()
        val starred = favorites.value
        val target = !allHave(rows) { it.id in starred }
        viewModelScope.launch {
            rows.map { it.id }.let { chats.setFavorite(it, target) }
        }
    }

    /**
     * Only rows with unread messages are marked read.
     */
    fun markReadSelected() {
        val rows = takeSelection().filter { it.hasUnread }
        viewModelScope.launch { commands.markRead(rows) }
    }

    /** Применяет сигнал печатания; авто-сброс по TTL, если отправитель замолчал без «стоп». */
    private fun applyTyping(chatId: String, s: TypingSignal) {
        typingJobs.remove(chatId)?.cancel()
        if (!s.typing) { _typing.update { it - chatId }; return }
        _typing.update { it + (chatId to s) }
        typingJobs[chatId] = viewModelScope.launch {
            delay(5_000)
            _typing.update { it - chatId }
            typingJobs.remove(chatId)
        }
    }
}
