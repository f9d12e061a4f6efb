package ru.garsario.garsario.feature.statuses.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthState
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatOutbox
import ru.garsario.garsario.feature.contacts.data.ContactNameLookup
import ru.garsario.garsario.feature.safety.data.ReportKeys
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.data.ReportedContent
import ru.garsario.garsario.feature.settings.data.AppSettings
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.statuses.data.StatusFeedOps
import ru.garsario.garsario.feature.statuses.data.StatusFeedState
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.data.StatusesRepository
import ru.garsario.garsario.feature.statuses.data.StoryContactsPublisher114
import ru.garsario.garsario.feature.statuses.media.RecordedVideoInbox
import ru.garsario.garsario.feature.statuses.media.StatusMedia
import ru.garsario.garsario.feature.statuses.media.StatusMediaRuntime114
import ru.garsario.garsario.feature.statuses.media.StatusVideoCompressor

class StatusesViewModel @Inject constructor(
    private val repo: StatusesRepository,
    private val auth: AuthRepository,
    appSettings: AppSettingsRepository,
    private val localSettings: LocalSettings,
    private val chatList: ChatListRepository,
    private val outbox: ChatOutbox,
    private val media: StatusMedia,
    private val compressor: StatusVideoCompressor,
    private val inbox: RecordedVideoInbox,
    socket: SocketService,
    private val reported: ReportedContent,
    val contactNames: ContactNameLookup = ContactNameLookup.None,
    val storyMedia: StatusMediaRuntime114? = null,
    private val storyContacts: StoryContactsPublisher114? = null,
) : ViewModel() {
    companion object {
        /**
         * Shown to the user when the camera cannot be opened.
         */
        const val CAMERA_ERROR: String =
            "Не удалось включить камеру. Возможно, её занял звонок или другое приложение. Закройте его и попробуйте снова."

        const val MAX_DURATION_SEC = 30
        /**
         * 30 × 1000 = 30 000 ms; the 1000L keeps the product a Long.
         */
        const val MAX_DURATION_MS: Long = MAX_DURATION_SEC * 1000L
        const val DURATION_SLACK_MS: Long = 2_000L

        private const val TAG = "XionStatuses"
        private const val LIVE_DEBOUNCE_MS = 1_000L
    }

    val currentUser: StateFlow<AuthState> = auth.state
    val seenState: StateFlow<Pair<String?, Set<String>>> = localSettings.statusesSeenState

    // Владелец текущей сессии, чтобы заметить смену пользователя.
    private var owner: String? = auth.state.value.user?.id

    /** Отметки просмотров действуют только для того пользователя, которому они принадлежат. */
    fun seen(): Set<String> = seenState.value.takeIf { it.first == me?.id }?.second ?: emptySet()

    /**
     * Read from auth on every access, so it always reflects the current user, not the one at
     * construction.
     */
    private val me: UserModel? get() = auth.state.value.user

    private var cameraShot: File? = null

    private var epoch = 0L

    private var expectingRecording = false

    private var loadingMore = false

    private var pending: PendingPublish? = null

    // Растет при каждом закрытии зрителя.
    private var viewerGeneration = 0L

    private val _viewerItems = MutableStateFlow<List<StatusItem>>(emptyList())
    val viewerItems: StateFlow<List<StatusItem>> = _viewerItems.asStateFlow()
    private val _viewerLoading = MutableStateFlow(false)
    val viewerLoading: StateFlow<Boolean> = _viewerLoading.asStateFlow()

    private val _feed = MutableStateFlow(StatusFeedState())
    val feed: StateFlow<StatusFeedState> = _feed.asStateFlow()
    private val _ui = MutableStateFlow(StatusesUiState())
    val ui: StateFlow<StatusesUiState> = _ui.asStateFlow()
    /**
     * Buffered so events sent while nothing is collecting are held; receiveAsFlow hands each event
     * to one collector only.
     */
    private val _events = Channel<StatusesEvent>(Channel.BUFFERED)
    val events: Flow<StatusesEvent> = _events.receiveAsFlow()
    private val _commentEvents = Channel<CommentsEvent>(Channel.BUFFERED)
    val commentEvents: Flow<CommentsEvent> = _commentEvents.receiveAsFlow()
    val muted: StateFlow<Boolean> = localSettings.statusesMuted
    val settings: StateFlow<AppSettings> = appSettings.state
    /**
     * The single extra slot lets tryEmit succeed without suspending; signals arriving while one is
     * already buffered are coalesced.
     */
    private val ownCountersChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    init {
        // Stale media is dropped before the first load.
        media.dropStale()
        load(true)
        // Смена пользователя: сбрасываем состояние прежнего аккаунта.
        viewModelScope.launch {
            // The flow replays the current user at once; owner was seeded from that same value, so
            // this first emission does not count as a switch.
            auth.state.collect { state ->
                val id = state.user?.id
                if (id != owner) {
                    owner = id
                    // A failing repository reset must not skip the remaining resets or end this
                    // collector.
                    runCatching { repo.onAccountSwitched(id) }
                    dropStaleSeen()
                    _ui.update { it.copy(sending = null, progress = 0f, retryItem = null) }
                    // Launched separately so a slow sync does not delay handling of the next user
                    // change.
                    viewModelScope.launch { repo.sync() }
                    // Story media is refreshed only after a sign-in, not after a sign-out.
                    if (id != null) storyMedia?.refresh()
                }
            }
        }
        // Записанные камерой видео приходят через общий inbox.
        viewModelScope.launch {
            inbox.results.collect { path -> repo.addVideoClip(path) }
        }
        viewModelScope.launch { observeSocket(socket, this@StatusesViewModel) }
        // Изменения собственных счетчиков сглаживаются перед обновлением.
        viewModelScope.launch {
            // A refresh runs only after a full second with no new counter change.
            ownCountersChanged.debounce(LIVE_DEBOUNCE_MS).collect { refresh() }
        }
        // Скрываем статусы, на которые пожаловались.
        viewModelScope.launch {
            reported.keys.collect { dropReported() }
        }
    }

    fun closeViewer() {
        // Bumped before anything else, so a generation value captured before this close no longer
        // matches.
        viewerGeneration += 1L
        _viewerLoading.value = false
        _viewerItems.value = emptyList()
        _ui.update { it.copy(grid = true) }
    }

    private fun dropReported() {
        val keys = reported.keys.value
        // Reported items are removed from the feed and the viewer alike.
        val visible = _feed.value.items.filter { !keys.contains(ReportKeys.key(ReportTargetType.Status, it.id)) }
        _feed.update { it.copy(items = visible) }
        _viewerItems.update { items ->
            items.filter { !keys.contains(ReportKeys.key(ReportTargetType.Status, it.id)) }
        }
        // Page handling applies only while the viewer is open; in grid mode there is no current
        // page.
        if (!_ui.value.grid) {
            // Зритель без оставшихся статусов закрывается, иначе страница подгоняется под новый размер.
            if (_viewerItems.value.isEmpty()) {
                closeViewer()
                return
            }
            // The page index must stay in range of the shrunken list.
            _ui.update { it.copy(page = StatusFeedOps.clampPage(it.page, _viewerItems.value.size)) }
        }
    }

    fun refresh() {
        load(false)
    }

}
