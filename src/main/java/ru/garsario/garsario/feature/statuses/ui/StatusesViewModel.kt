/*
 * Runs the stories screen: a paged feed, a viewer that plays one author's chain, a comments sheet,
 * sharing a story into a chat, and the capture-or-pick-then-caption publishing flow. Screen state
 * is kept in MutableStateFlows (_feed, _viewerItems, _viewerLoading, _ui), and toasts and comment
 * events go out through buffered channels. Async work captures epoch, and viewer work also
 * captures viewerGeneration, before it launches. It drops its results if either value changed
 * meanwhile. A captured or picked file waits in pending until onCaption starts the upload, and
 * checkPublication114 re-validates the captured StoryOwner114 around each upload step.
 */
package ru.garsario.garsario.feature.statuses.ui

import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthState
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatOutbox
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.contacts.data.ContactNameLookup
import ru.garsario.garsario.feature.safety.data.ReportKeys
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.data.ReportedContent
import ru.garsario.garsario.feature.settings.data.AppSettings
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.statuses.data.StatusComment
import ru.garsario.garsario.feature.statuses.data.StatusFeedOps
import ru.garsario.garsario.feature.statuses.data.StatusFeedState
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.data.StatusesRepository
import ru.garsario.garsario.feature.statuses.data.StoryContactsPublisher114
import ru.garsario.garsario.feature.statuses.data.StoryOwner114
import ru.garsario.garsario.feature.statuses.data.storyPublicationFailure123
import ru.garsario.garsario.feature.statuses.media.CompressLevel
import ru.garsario.garsario.feature.statuses.media.RecordedVideoInbox
import ru.garsario.garsario.feature.statuses.media.StatusMedia
import ru.garsario.garsario.feature.statuses.media.StatusMediaRuntime114
import ru.garsario.garsario.feature.statuses.media.StatusVideoCompressor

/**
 * storyContacts may be null, and load then skips contact sync. contactNames defaults to
 * ContactNameLookup.None when not injected.
 */
@HiltViewModel
class StatusesViewModel @Inject constructor(
    internal val repo: StatusesRepository,
    private val auth: AuthRepository,
    appSettings: AppSettingsRepository,
    private val localSettings: LocalSettings,
    private val chatList: ChatListRepository,
    private val outbox: ChatOutbox,
    internal val media: StatusMedia,
    private val compressor: StatusVideoCompressor,
    private val inbox: RecordedVideoInbox,
    socket: SocketService,
    private val reported: ReportedContent,
    val contactNames: ContactNameLookup = ContactNameLookup.None,
    val storyMedia: StatusMediaRuntime114? = null,
    internal val storyContacts: StoryContactsPublisher114? = null,
) : ViewModel() {
    companion object {
        const val CAMERA_ERROR: String =
            "Не удалось включить камеру. Возможно, её занял звонок или другое приложение. Закройте его и попробуйте снова."

        const val MAX_DURATION_SEC = 30
        const val MAX_DURATION_MS: Long = MAX_DURATION_SEC * 1000L
        /**
         * acceptVideo's literal 32_000 ms cutoff equals MAX_DURATION_MS (30 000) plus this slack
         * (2 000).
         */
        const val DURATION_SLACK_MS: Long = 2_000L

        private const val TAG = "XionStatuses"
        /**
         * With debounce, a burst of ownCountersChanged signals ending in 1 s of quiet triggers one
         * refresh. For example, three signals 200 ms apart refresh once, 1 s after the third.
         */
        private const val LIVE_DEBOUNCE_MS = 1_000L

        /**
         * Shared error text for feed load, delete and share failures, delegated to
         * ApiErrors.message.
         */
        fun failText(e: Throwable): String = ApiErrors.message(e)

        /**
         * Текст ошибки для действий с комментариями: 403, 404 и обрыв сети
         * получают свои тексты, остальное — [fallback].
         */
        fun commentError(e: Throwable, fallback: String): String = when (e) {
            is HttpException -> when (e.code()) {
                // A 500 HttpException or any non-network, non-HTTP throwable falls through to the
                // caller's fallback text.
                403 -> "Удалить может только автор комментария"
                404 -> "Кажется, этого уже нет"
                else -> fallback
            }
            is IOException -> "Нет интернета. Проверьте связь и попробуйте ещё раз"
            else -> fallback
        }
    }

    val currentUser: StateFlow<AuthState> = auth.state
    /**
     * The pair holds the id of the user the marks belong to and the set of seen story ids. Read it
     * through seen(), which ignores marks of another user.
     */
    val seenState: StateFlow<Pair<String?, Set<String>>> = localSettings.statusesSeenState

    // Владелец текущей сессии, чтобы заметить смену пользователя.
    internal var owner: String? = auth.state.value.user?.id

    /** Отметки просмотров действуют только для того пользователя, которому они принадлежат. */
    fun seen(): Set<String> = seenState.value.takeIf { it.first == me?.id }?.second ?: emptySet()

    /**
     * Read live from auth state on every access, unlike the stored owner.
     */
    private val me: UserModel? get() = auth.state.value.user

    /**
     * File handed to the camera by cameraPhotoTarget. It is cleared once consumed or failed, and
     * dropped in onCleared if still set.
     */
    private var cameraShot: File? = null

    /**
     * Session generation. Async work compares it with the value captured before launch and
     * discards its results when they differ.
     */
    internal var epoch = 0L

    /**
     * Set by beginRecording and consumed by onRecorded. The recording inbox is shared, so a
     * recording that arrives without this flag is deleted instead of published.
     */
    private var expectingRecording = false

    /**
     * Keeps loadMore from starting a second page request while one is in flight. togglePublicFeed
     * also resets it.
     */
    internal var loadingMore = false

    /**
     * The one file waiting for a caption. replacePending drops the previous file before storing a
     * new one.
     */
    internal var pending: PendingPublish? = null

    // Растет при каждом закрытии зрителя.
    private var viewerGeneration = 0L

    /**
     * Items of the author open in the viewer. closeViewer and dropReported can empty it.
     */
    internal val _viewerItems = MutableStateFlow<List<StatusItem>>(emptyList())
    val viewerItems: StateFlow<List<StatusItem>> = _viewerItems.asStateFlow()
    /**
     * True while openAuthor refreshes an author or openNextAuthor pages forward. While it is set,
     * openNextAuthor returns false instead of starting another request.
     */
    private val _viewerLoading = MutableStateFlow(false)
    val viewerLoading: StateFlow<Boolean> = _viewerLoading.asStateFlow()

    /**
     * Feed items with their pagination cursor, loading, refreshing and error flags.
     */
    internal val _feed = MutableStateFlow(StatusFeedState())
    val feed: StateFlow<StatusFeedState> = _feed.asStateFlow()
    /**
     * Holds grid/viewer mode, page, focus target, feed kind, share popup, comments sheet, busy
     * state and the caption request fields.
     */
    internal val _ui = MutableStateFlow(StatusesUiState())
    val ui: StateFlow<StatusesUiState> = _ui.asStateFlow()
    /**
     * trySend into a BUFFERED channel does not suspend and fails when the buffer is full.
     * receiveAsFlow delivers each event to a single collector.
     */
    private val _events = Channel<StatusesEvent>(Channel.BUFFERED)
    val events: Flow<StatusesEvent> = _events.receiveAsFlow()
    /**
     * openComments drains this channel before a new sheet opens, so events from an earlier sheet
     * do not reach it.
     */
    internal val _commentEvents = Channel<CommentsEvent>(Channel.BUFFERED)
    val commentEvents: Flow<CommentsEvent> = _commentEvents.receiveAsFlow()
    val muted: StateFlow<Boolean> = localSettings.statusesMuted
    val settings: StateFlow<AppSettings> = appSettings.state
    /**
     * The one-slot extra buffer lets a signal be emitted without suspending; the debounced
     * collector in init consumes it.
     */
    internal val ownCountersChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    init {
        // Stale media is cleared before load(true) kicks off the first feed request. The
        // collectors below run in viewModelScope and stop when it is cancelled.
        media.dropStale()
        load(true)
        // Смена пользователя: сбрасываем состояние прежнего аккаунта.
        viewModelScope.launch {
            auth.state.collect(StatusesViewModelAuthCollector(this@StatusesViewModel))
        }
        // Записанные камерой видео приходят через общий inbox.
        viewModelScope.launch {
            inbox.results.collect(StatusesViewModelRecordCollector(this@StatusesViewModel))
        }
        viewModelScope.launch { listenSocketEvents(socket, this@StatusesViewModel) }
        // Изменения собственных счетчиков сглаживаются перед обновлением.
        viewModelScope.launch {
            // For example, three signals 200 ms apart cause a single refresh 1 s after the last
            // one.
            ownCountersChanged.debounce(LIVE_DEBOUNCE_MS).collect(StatusesViewModelRefreshCollector(this@StatusesViewModel))
        }
        // Скрываем статусы, на которые пожаловались.
        viewModelScope.launch {
            reported.keys.collect(StatusesViewModelDropCollector(this@StatusesViewModel))
        }
    }

    fun closeViewer() {
        // Bumping the generation makes in-flight openAuthor and openNextAuthor coroutines treat
        // themselves as stale. Their finally blocks then skip resetting loading, so it is reset
        // here.
        viewerGeneration += 1L
        _viewerLoading.value = false
        _viewerItems.value = emptyList()
        _ui.update { it.copy(grid = true) }
    }

    /**
     * Feed and viewer items are both matched against report keys built as
     * ReportKeys.key(ReportTargetType.Status, id). The feed, the viewer and the page therefore
     * stay in agreement after a report.
     */
    internal fun dropReported() {
        val keys = reported.keys.value
        val visible = _feed.value.items.filter { !keys.contains(ReportKeys.key(ReportTargetType.Status, it.id)) }
        _feed.update { it.copy(items = visible) }
        _viewerItems.update { items ->
            items.filter { !keys.contains(ReportKeys.key(ReportTargetType.Status, it.id)) }
        }
        if (!_ui.value.grid) {
            // Зритель без оставшихся статусов закрывается, иначе страница подгоняется под новый размер.
            if (_viewerItems.value.isEmpty()) {
                closeViewer()
                return
            }
            // StatusFeedOps.clampPage keeps the current page within the shrunken viewer list.
            _ui.update { it.copy(page = StatusFeedOps.clampPage(it.page, _viewerItems.value.size)) }
        }
    }

    fun refresh() {
        load(false)
    }

    /**
     * Epoch, feed kind and story owner are captured synchronously before launch. Results are
     * applied only if the epoch and publicFeed still match when the request returns.
     */
    internal fun load(initial: Boolean) {
        val generation = epoch
        val feed = _ui.value.publicFeed
        // A failing owner lookup becomes null here. checkNotNull then throws inside the try, so it
        // surfaces as an ordinary load failure.
        val selfOwnerFingerprint = runCatching { repo.storyOwner114(owner) }.getOrNull()
        viewModelScope.launch {
            val payloadEmpty = _feed.value.items.isEmpty()
            // An empty feed gets a full loading/error state. A non-empty one only shows the
            // refreshing indicator and keeps its items on failure.
            val hardLoad = payloadEmpty
            // Skips work if the session changed between the call and the coroutine start.
            if (generation != epoch) return@launch
            _feed.update {
                if (hardLoad) it.copy(loading = true, error = null) else it.copy(refreshing = true)
            }
            try {
                val selfOwner = checkNotNull(selfOwnerFingerprint)
                repo.requireStories114(selfOwner)
                try {
                    // Cancellation is rethrown so that leaving the scope is not swallowed along
                    // with sync errors.
                    storyContacts?.sync(selfOwner)
                } catch (t: CancellationException) {
                    throw t
                } catch (_: Exception) {
                    // Сбой синхронизации контактов не мешает загрузке ленты.
                }
                val items = repo.storiesFeed114(feed, owner = selfOwner)
                // A result for a session or feed kind that has since changed is dropped silently.
                if (generation == epoch && feed == _ui.value.publicFeed) {
                    val tail = items.lastOrNull()
                    // Replacing the whole state also clears error and refreshing. reachedEnd and
                    // nextCursor114 come from the last item: if its paginationCursor114 is null,
                    // reachedEnd is true and no further page is requested.
                    _feed.value = StatusFeedState(
                        items = items,
                        loading = false,
                        reachedEnd = tail?.paginationCursor114 == null,
                        nextCursor114 = tail?.paginationCursor114
                    )
                    // Re-filters reported stories, because the fresh page can bring them back.
                    dropReported()
                    // Only grid mode clamps the page here; in viewer mode dropReported already
                    // adjusted it.
                    if (_ui.value.grid) {
                        _ui.update {
                            it.copy(page = StatusFeedOps.clampPage(it.page, items.size))
                        }
                    }
                }
            } catch (t: CancellationException) {
                throw t
            } catch (t: Exception) {
                if (generation == epoch && feed == _ui.value.publicFeed) {
                    val message =
                        "Не удалось загрузить: ${failText(t)}"
                    // A hard load shows the error in the feed state. A soft refresh toasts only
                    // when not initial, so a background initial refresh fails silently apart from
                    // the log line, which records only the exception class name.
                    if (hardLoad) _feed.update { it.copy(loading = false, error = message, refreshing = false) }
                    else {
                        _feed.update { it.copy(refreshing = false) }
                        if (!initial) toast(message)
                    }
                    if (initial) Log.i("XionStatuses", "лента статусов не загрузилась: ${t::class.java.simpleName}")
                }
            }
        }
    }

    fun loadMore() {
        val state = _feed.value
        // Returns early while a page is loading, once the end is reached, or when there is no
        // cursor to continue from.
        if (loadingMore || state.reachedEnd || state.nextCursor114 == null) return
        loadingMore = true
        val generation = epoch
        val feed = _ui.value.publicFeed
        val selfOwnerFingerprint = runCatching { repo.storyOwner114(owner) }.getOrNull()
        viewModelScope.launch {
            try {
                // The cursor comes from the state captured before launch, not from the current
                // feed.
                val cursor = state.nextCursor114 ?: return@launch
                val selfOwner = checkNotNull(selfOwnerFingerprint)
                val items = repo.storiesFeed114(feed, cursor, selfOwner)
                if (generation == epoch && feed == _ui.value.publicFeed) {
                    // An empty page marks the end without touching the items.
                    if (items.isEmpty()) {
                        _feed.update { it.copy(reachedEnd = true) }
                    } else {
                        // StatusFeedOps.appendPage merges the page in, and the next cursor is
                        // taken from the new page's last item.
                        _feed.update {
                            it.copy(
                                items = StatusFeedOps.appendPage(it.items, items),
                                reachedEnd = items.lastOrNull()?.paginationCursor114 == null,
                                nextCursor114 = items.lastOrNull()?.paginationCursor114
                            )
                        }
                        dropReported()
                    }
                }
            } catch (t: CancellationException) {
                throw t
            } catch (_: Exception) {
                // Страничная догрузка тихая.
            } finally {
                // The flag is cleared only when the epoch is unchanged.
                if (generation == epoch) loadingMore = false
            }
        }
    }

    /** Пейджер встал на [page]: запомнить его. */
    fun onPageSettled(page: Int) {
        _ui.update { it.copy(page = page) }
    }

    /** Предзагрузка: подходим к концу общей ленты статусов. */
    fun onGridNearEnd() {
        loadMore()
    }

    /** Сетка ⇄ пейджер. */
    fun toggleGrid() {
        // Leaving the grid opens the author chain containing the story at the remembered page
        // index.
        if (_ui.value.grid) openFeedAt(_ui.value.page) else closeViewer()
    }

    /** Переключает публичную ленту и мою, затем грузит выбранную заново. */
    fun togglePublicFeed() {
        // Closing the viewer first invalidates viewer requests. Clearing the feed makes the
        // following load a hard load, and in-flight loads for the old kind fail their publicFeed
        // check.
        closeViewer()
        _ui.update {
            it.copy(
                publicFeed = !it.publicFeed,
                page = 0,
            )
        }
        _feed.value = StatusFeedState()
        loadingMore = false
        load(initial = true)
    }
    /**
     * Only flips the publicGrid flag; it triggers no reload.
     */
    fun togglePublicGrid() = _ui.update { it.copy(
        publicGrid = !it.publicGrid,
    ) }
    /** Auto-advance в плеере: открыть следующий автор; на дне догружает lazy-страницу. Возвращает true, если переход/тост обработан, false — следующий автор ещё грузится. */
    fun openNextAuthor(): Boolean {
        // The author groups are rebuilt from the feed, and the current author is taken from the
        // first viewer item. For example, with groups [A, B, C] and B open, C is opened. With C
        // open, the viewer closes if the feed reached its end; otherwise further pages are loaded.
        val groups = statusAuthors(_feed.value.items)
        val currentKey = _viewerItems.value.firstOrNull()?.author?.id
        val currentIndex = groups.indexOfFirst { it.latest.author.id == currentKey }
        // The current author is no longer in the feed, for example after a report filtered it out,
        // so the viewer closes.
        if (currentIndex < 0) { closeViewer(); return true }
        if (currentIndex + 1 < groups.size) { openAuthor(groups[currentIndex + 1]); return true }
        if (_feed.value.reachedEnd) { closeViewer(); return true }
        // Конец подгруженной коллекции, но списком ещё не дошли: подгружаем следующую страницу
        // фида и сразу показываем тот же следующий автор (без выкидывания в список).
        if (_viewerLoading.value) return false
        val generation = epoch
        // Claims the viewer for this request. closeViewer or a later openAuthor invalidates it.
        val requestId = ++viewerGeneration
        val feedKind = _ui.value.publicFeed
        val ownerArg = runCatching { repo.storyOwner114(owner) }.getOrNull()
        _viewerLoading.value = true
        viewModelScope.launch {
            try {
                // Если после догрузки следующий автор ещё не появился, листаем дальше page-by-page — не зависаем.
                repeat(10) {
                    val cursor = _feed.value.nextCursor114
                    // A missing cursor means the feed has no more pages, so the viewer closes.
                    if (cursor == null) { closeViewer(); return@launch }
                    val page = repo.storiesFeed114(
                        isPublic = feedKind,
                        cursor = cursor,
                        owner = requireNotNull(ownerArg))
                    // After each network call the result is discarded if the session, viewer
                    // request or feed kind changed.
                    if (generation != epoch || requestId != viewerGeneration || feedKind != _ui.value.publicFeed) return@launch
                    _feed.update {
                        val nextCursor114 = page.lastOrNull()?.paginationCursor114
                        it.copy(
                            items = StatusFeedOps.appendPage(it.items, page),
                            reachedEnd = nextCursor114 == null,
                            nextCursor114 = nextCursor114)
                    }
                    dropReported()
                    // The next author is searched after the key of the author that was open when
                    // the call began, using the group list snapshot taken before paging.
                    val nextAfter = statusAuthors(_feed.value.items)
                        .dropWhile { it.key != groups[currentIndex].key }
                        .drop(1)
                        .firstOrNull()
                    if (nextAfter != null) { openAuthor(nextAfter); return@launch }
                    // An empty page with no new author means nothing more can arrive, so the
                    // viewer closes.
                    if (page.isEmpty()) { closeViewer(); return@launch }
                    // не смонтировались — подгружаем ещё страницу
                }
                toast("Загрузите следующие истории в списке")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The error toast and the loading reset below both apply only while this request
                // still owns the viewer.
                if (generation == epoch && requestId == viewerGeneration) toast("Не удалось загрузить следующего автора")
            } finally {
                if (generation == epoch && requestId == viewerGeneration) _viewerLoading.value = false
            }
        }
        return true
    }
    /** Тап по ленте: найти автора ленты на [index] и открыть плеер со всей его цепочкой (не с начала ленты). */
    fun openFeedAt(index: Int) {
        // The index is clamped to the feed size. An empty feed or an item belonging to no group
        // makes the call a no-op.
        val items = _feed.value.items
        val target = items.getOrNull(StatusFeedOps.clampPage(index, items.size)) ?: return
        val group = statusAuthors(items).firstOrNull { group -> group.items.any { it.id == target.id } } ?: return
        openAuthor(group)
    }
    @JvmOverloads
    internal fun openAuthor(group: StatusAuthorGroup, refresh: Boolean = true) {
        val request = ++viewerGeneration
        val generation = epoch
        val storyOwner = runCatching { repo.storyOwner114(owner) }.getOrNull()
        val firstItem = group.firstUnread(seen())
        _viewerItems.value = group.items
        _ui.update {
            it.copy(
                grid = false,
                page = group.items.indexOf(firstItem),
                focusId = firstItem.id,
            )
        }
        if (!refresh) {
            _viewerLoading.value = false
            return
        }
        val authorId = group.latest.author.id
        // A blank author id skips the refetch and leaves loading off.
        _viewerLoading.value = authorId.isNotBlank()
        if (authorId.isNotBlank()) {
            viewModelScope.launch {
                try {
                    val stories = repo.storiesByAuthor114(authorId, checkNotNull(storyOwner))
                    if (request == viewerGeneration && generation == epoch) {
                        // The fresh list is filtered by report keys before grouping, so reported
                        // stories cannot reappear.
                        val visibleStories = stories.filterNot { ReportKeys.key(ReportTargetType.Status, it.id) in reported.keys.value }
                        val freshGroup = statusAuthors(visibleStories).firstOrNull { it.latest.author.id == authorId }
                        val items = freshGroup?.items.orEmpty()
                        // If the author has no visible stories left, the viewer closes.
                        if (items.isEmpty()) {
                            closeViewer()
                        } else {
                            // The first unread item is recomputed against the fresh list, falling
                            // back to the first item, and a missing index becomes page 0.
                            val firstUnread = items.firstOrNull { it.id !in seen() } ?: items.first()
                            _viewerItems.value = items
                            _ui.update { it.copy(focusId = firstUnread.id, page = items.indexOfFirst { item -> item.id == firstUnread.id }.coerceAtLeast(0)) }
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // On failure the cached items stay on screen and only a toast is shown.
                    if (request == viewerGeneration && generation == epoch) toast("Не удалось обновить статусы автора. Показываем загруженные")
                } finally {
                    if (request == viewerGeneration && generation == epoch) _viewerLoading.value = false
                }
            }
        }
    }

    fun onFocused() {
        // Clears the one-shot focus target that openAuthor set.
        _ui.update { it.copy(focusId = null) }
    }

    fun toggleMute() {
        viewModelScope.launch {
            // Reads the current value and persists its inverse. The setter suspends, so it runs in
            // a coroutine.
            val nextValue = !muted.value
            localSettings.setStatusesMuted(nextValue)
        }
    }

    fun toggleLike(item: StatusItem) {
        // Epoch and story owner are captured before launch and handed to the suspend toggleLike
        // overload for its stale checks.
        val generation = epoch
        val storyOwner = runCatching { repo.storyOwner114(owner) }.getOrNull()
        viewModelScope.launch { toggleLike(item, storyOwner, generation) }
    }

    fun markViewed(item: StatusItem) {
        // Without a logged-in user nothing is recorded.
        val ownerId = me?.id ?: return
        val generation = epoch
        val storyOwner = runCatching { repo.storyOwner114(owner) }.getOrNull()
        viewModelScope.launch {
            // The local seen mark gets a check that holds only while epoch and user are unchanged.
            // The server view is sent only for other people's stories in the same session.
            localSettings.markStatusSeen(ownerId, item.id) { generation == epoch && me?.id == ownerId }
            if (!item.mine && generation == epoch && me?.id == ownerId) {
                // A story with an audience reports its view through storyView114 with the owner; a
                // null owner throws inside the try, so no view is sent. Other stories use view.
                // Errors other than cancellation are ignored.
                if (item.audience != null) try { repo.storyView114(item.id, checkNotNull(storyOwner)) } catch (e: CancellationException) { throw e } catch (e: Exception) {} else try { repo.view(item.id) } catch (e: CancellationException) { throw e } catch (e: Exception) {}
            }
        }
    }

    /** Право удалить статус: своё всегда, чужое — только админу. */
    fun canDelete(item: StatusItem): Boolean = item.mine || (me?.isAdmin == true)

    fun delete(item: StatusItem) {
        val gen = epoch
        // The local name shadows the owner field, which is why the lookup reads this.owner.
        val owner = runCatching { repo.storyOwner114(this.owner) }.getOrNull()
        viewModelScope.launch {
            try {
                deleteStatus(item, this@StatusesViewModel, owner, gen)
                // Обновляем список, только если состояние не сменилось за время запроса.
                if (epoch == gen) refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast("Не удалось удалить: ${failText(e)}")
            }
        }
    }

    /** Попап пересылки: берёт выбранный [item] как превью и список чатов без системных. Если список
     * ещё пуст — дёргает рефреш и берёт первый снимок чатов. */
    fun requestShare(item: StatusItem) {
        // Stories with an audience are refused before any chat lookup.
        if (item.audience != null) {
            toast("Защищённую историю нельзя переслать как открытый файл")
            return
        }
        viewModelScope.launch {
            // The current chat snapshot is used if it has non-system chats. Otherwise the code
            // refreshes and waits for the first emission of chats.
            val all = chatList.current.value
            val chats = all.filterNot { it.isSystem }
                .ifEmpty {
                    chatList.refresh()
                    chatList.chats.first().filterNot { it.isSystem }
                }
            if (chats.isEmpty()) {
                toast("Нет чатов для отправки")
            } else {
                _ui.update { it.copy(share = ShareRequest(item, chats)) }
            }
        }
    }

    fun dismissShare() = _ui.update { it.copy(share = null) }

    /**
     * Переслать [item] в [chat] медиа-вложением (фото/видео) + подписью через [ChatOutbox].
     * Файл не качаем локально — шлём тем же URL статуса.
     */
    fun share(item: StatusItem, chat: ChatSummary) {
        // The popup closes before the audience check, so a refused share also dismisses it.
        _ui.update { it.copy(share = null) }
        if (item.audience != null) {
            toast("Защищённую историю нельзя переслать как открытый файл")
            return
        }
        viewModelScope.launch {
            try {
                // The story's own videoUrl is sent for photos as well, and durationMs stays null
                // for photos.
                val att = Attachment(
                    kind = if (item.isPhoto) "image" else "video",
                    url = item.videoUrl,
                    durationMs = if (item.isPhoto) null else item.durationMs,
                )
                outbox.enqueueAttachments(chat.id, listOf(att), text = item.cleanCaption.orEmpty(), replyTo = null)
                toast("Отправлено: ${chat.title ?: "чат"}")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast("Не удалось отправить: ${failText(e)}")
            }
        }
    }

    // ─── Комментарии к статусу ─────────────────────────────────────────────────

    /** Открыть шит комментариев к статусу и подгрузить их. */
    fun openComments(item: StatusItem) {
        // Epoch and story owner are captured before the sheet state is replaced, for loadComments'
        // stale checks.
        val gen = epoch
        val owner = runCatching { repo.storyOwner114(this.owner) }.getOrNull()
        // Свежий шит — без старых событий на ещё-открытом (или заранее закрытом) шите.
        while (_commentEvents.tryReceive().isSuccess) { /* дрейним */ }
        _ui.update { it.copy(comments = CommentsState(item = item)) }
        viewModelScope.launch { loadComments(item, owner, gen) }
    }

    fun closeComments() = _ui.update { it.copy(comments = null) }

    /** Отправить комментарий к статусу открытого шита; пустой текст и повторная отправка во время
     * текущей игнорируются. */
    fun sendComment(text: String) {
        // Returns if no sheet is open, the trimmed text is empty, or a send is already running.
        val comments = _ui.value.comments ?: return
        val body = text.trim()
        if (body.isEmpty()) return
        if (comments.sending) return
        val id = comments.item.id
        val gen = epoch
        val owner = runCatching { repo.storyOwner114(this.owner) }.getOrNull()
        // Marking sending before launch makes a second tap during the request return at the
        // sending check above.
        updateComments(id) { it.copy(sending = true) }
        viewModelScope.launch { sendComment(comments, id, body, owner, gen) }
    }

    /** Удалить комментарий может админ или его автор. */
    fun canDeleteComment(c: StatusComment): Boolean {
        // A missing user cannot delete anything; otherwise an admin or the comment's author can.
        val me = me ?: return false
        return me.isAdmin || c.author.id == me.id
    }

    fun removeComment(comment: StatusComment) {
        // Returns if no sheet is open; the status id is taken from the sheet at call time.
        val item = _ui.value.comments?.item ?: return
        val id = item.id
        val gen = epoch
        val owner = runCatching { repo.storyOwner114(this.owner) }.getOrNull()
        viewModelScope.launch { removeComment(item, comment, owner, gen, id) }
    }

    /** Точечное обновление состояния шита, ТОЛЬКО если шит всё ещё про статус [statusId]; иначе
     * no-op. */
    internal fun updateComments(statusId: String, change: (CommentsState) -> CommentsState) = _ui.update { s ->
        val cs = s.comments
        // The status id check makes a late response for a sheet that was closed or switched to
        // another story a no-op. For example, after A's sheet is replaced by B's, A's result
        // changes nothing.
        if (cs == null || cs.item.id != statusId) s else s.copy(comments = change(cs))
    }

    // ─── Запись/загрузка ────────────────────────────────────────────────────────

    /** Помечает следующий [onRecorded] как ожидаемый. */
    fun beginRecording() { expectingRecording = true }

    /**
     * Delivered through the shared inbox collector. Clearing the flag lets one beginRecording
     * accept just one recording.
     */
    internal fun onRecorded(path: String) {
        if (!expectingRecording) {
            media.drop(path) // не наша запись — удаляем файл во избежание утечки
            return
        }
        expectingRecording = false
        viewModelScope.launch { acceptVideo(File(path)) }
    }

    fun onGalleryVideo(uri: Uri?) {
        // A null uri is ignored.
        if (uri == null) return
        viewModelScope.launch {
            val file = copyPicked(uri, "mp4") ?: return@launch
            acceptVideo(file)
        }
    }

    /** Удаляет прошлый кадр, заводит пустой файл под снимок камеры и отдаёт на него URI. */
    fun cameraPhotoTarget(): Uri {
        // Dropping the previous target keeps repeated calls from leaving orphaned files.
        media.drop(cameraShot)
        val file = media.newFile("shot", "jpg")
        cameraShot = file
        return media.shareableUri(file)
    }

    /** Камера вернула кадр: пустой выбрасываем, иначе готовим его к публикации. */
    fun onCameraPhoto() {
        val shot = cameraShot ?: return
        cameraShot = null
        // A missing or zero-length file means no picture was taken; it is deleted without a toast.
        if (!shot.exists() || shot.length() == 0L) { media.drop(shot); return }
        viewModelScope.launch { acceptPhoto(shot) }
    }

    /** Камеру открыть не удалось — убираем заготовленный файл и сообщаем об этом. */
    fun onCameraPhotoFailed() {
        media.drop(cameraShot)
        cameraShot = null
        toast("Не удалось включить камеру. Возможно, её занял звонок или другое приложение. Закройте его и попробуйте снова.")
    }

    /** Фото из галереи копируем в кеш и готовим так же, как снимок камеры. */
    fun onGalleryPhoto(uri: Uri?) {
        // A copy failure is already toasted inside copyPicked, and the null result then skips
        // publishing.
        uri?.let { viewModelScope.launch { copyPicked(it, "jpg")?.let { acceptPhoto(it) } } }
    }

    /** Подпись введена — публикуем ожидающий файл; caption == null означает отмену, и файл выбрасывается. */
    fun onCaption(caption: String?, audience: String = "contacts") {
        // The request id is read before the state changes, and pending is cleared first, so a
        // repeated call returns at the pending check. A null caption cancels: the file is dropped
        // and the caption request fields are reset.
        val doc = pending ?: return
        val requestId123 = _ui.value.captionRequest123
        pending = null
        _ui.update { it.copy(captionForPhoto = null) }
        if (caption == null) {
            media.drop(doc.file)
            _ui.update { it.copy(captionRequest123 = null, captionDraft123 = "", captionError123 = null) }
            return
        }
        // The epoch is captured before the owner lookup, for publishCaption's session checks.
        val publication116 = epoch
        // If the owner lookup throws, this is null and publishCaption drops the file with a
        // toast.
        val owner118 = runCatching { repo.storyOwner114(owner) }.getOrNull()
        viewModelScope.launch {
            publishCaption(audience, owner118, publication116, requestId123.orEmpty(), doc, caption)
        }
    }

    fun say(text: String) = toast(text)

    /**
     * The busy state covers the copy, and finally resets it even when the copy fails. The method
     * returns null after showing a toast.
     */
    private suspend fun copyPicked(uri: Uri, fallbackExt: String): File? {
        setBusy(StatusesBusy.Preparing)
        return try {
            media.copyToCache(uri, "pick", fallbackExt)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.i("XionStatuses", "файл из галереи не открылся: " + e.javaClass.simpleName)
            toast("Не удалось выложить: файл не открывается")
            null
        } finally {
            setBusy(StatusesBusy.Idle)
        }
    }

    private suspend fun acceptVideo(file: File) {
        setBusy(StatusesBusy.Preparing)
        val size = file.length()
        // An unreadable duration is null and passes the length check.
        val durationMs = media.videoInfo(file)?.durationMs
        setBusy(StatusesBusy.Idle)
        // For example, a 31 500 ms clip is accepted within the slack, and a 33 000 ms clip is
        // rejected and deleted.
        if (durationMs != null && durationMs > 32_000L) {
            toast("Ролик длиннее 30 секунд — обрежьте и попробуйте снова")
            media.drop(file)
            return
        }
        replacePending(PendingPublish.Video(file, size, durationMs))
    }

    private suspend fun acceptPhoto(src: File) {
        setBusy(StatusesBusy.Preparing)
        // Если подготовка не удалась, публикуем исходный файл.
        val file = try {
            media.preparePhoto(src)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.i("XionStatuses", "фото не подготовилось: " + e.javaClass.simpleName)
            src
        }
        // The source is deleted only when preparation produced a different file.
        if (file != src) media.drop(src)
        setBusy(StatusesBusy.Idle)
        val length = file.length()
        // The same byte limit applies to videos after compression. The toast shows limitMb and the
        // actual size with one decimal.
        if (length > 29_360_128L) {
            toast("Фото тяжелее " + limitMb() + " МБ (" + RuFormats.megabytesOneDecimal(length) + " МБ)")
            media.drop(file)
            return
        }
        replacePending(PendingPublish.Photo(file))
    }

    /** Ставит новый файл в ожидание подписи, выбрасывая прежний, и открывает подпись с новым запросом. */
    private fun replacePending(p: PendingPublish) {
        // The new UUID request id makes permission results for an older caption request be
        // ignored. The draft, audience and error are reset for each new file.
        pending?.let { media.drop(it.file) }
        pending = p
        _ui.update {
            it.copy(
                captionForPhoto = p is PendingPublish.Photo,
                captionRequest123 = UUID.randomUUID().toString(),
                captionDraft123 = "",
                captionAudience123 = "contacts",
                captionError123 = null,
            )
        }
    }

    /** Ответ на запрос доступа к контактам; учитывается только для текущего запроса подписи. */
    fun captionPermissionResult123(requestId: String?, caption: String, granted: Boolean) {
        // Acts only for the current caption request while a file is still pending. If permission
        // is granted, it publishes to contacts. If denied, it keeps the draft and shows an error,
        // and pending stays so the user can choose again.
        if (requestId != null && requestId == _ui.value.captionRequest123 && pending != null) {
            if (granted) {
                onCaption(caption, "contacts")
                return
            }
            _ui.update {
                it.copy(
                    captionDraft123 = caption,
                    captionAudience123 = "contacts",
                    captionError123 = "Для историй контактам разрешите HEON доступ к контактам телефона.",
                )
            }
        }
    }

    /** Бросает CancellationException, если поколение, аккаунт или владелец истории сменились. */
    internal fun checkPublication114(generation: Long, captured: StoryOwner114) {
        // All three must hold: same epoch, same account, and a fresh owner lookup equal to the
        // captured owner. A failing lookup gives null, which never equals captured.
        if (epoch == generation && owner == captured.userId &&
            runCatching { repo.storyOwner114(owner) }.getOrNull() == captured
        ) {
            return
        }
        // The CancellationException is rethrown by the publish methods' catch blocks, so a stale
        // publication ends without a failure toast.
        throw CancellationException("Сессия публикации изменилась")
    }
    internal suspend fun publishVideo(
        p: PendingPublish.Video, caption: String, audience: String,
        generation: Long,
        captured: ru.garsario.garsario.feature.statuses.data.StoryOwner114,
    ) {
        setBusy(StatusesBusy.Uploading)
        // Локальные файлы ролика (оригинал, каждое сжатие, превью) удаляем
        // по выходу.
        val temps = mutableListOf(p.file)
        try {
            // Сжимаем ТЕКУЩИЙ файл по уровням, пока ролик не влезет в лимит;
            // ошибка сжатия — идём дальше с тем, что есть.
            var file = p.file
            var bytes = p.sizeBytes
            toast("Сжимаем ролик…")
            // Levels run in their declared order, each one compressing the previous output. For
            // example, if the first level leaves the file above the limit, the next level
            // compresses that result. The first result within the limit stops the loop, and a
            // compression error stops it with the last good file.
            for (level in CompressLevel.entries) {
                val next = try { compressor.compress(file, level) } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    Log.i("XionStatuses", "сжатие не вышло: ${e.javaClass.simpleName}"); break
                }
                temps.add(next)
                file = next
                bytes = next.length()
                if (bytes <= 29360128L) break
            }
            // When compression ends above the limit, the method returns after a toast, and finally
            // still deletes the temps and resets busy.
            if (bytes > 29360128L) {
                toast("Ролик слишком большой (${RuFormats.megabytesOneDecimal(bytes)} МБ из ${limitMb()} МБ). Снимите покороче.")
                return
            }
            // Кадр-превью для ленты. Любая ошибка — публикуем без превью.
            var thumbId: String? = null
            // A thumbnail failure other than cancellation only drops the thumbnail; the video is
            // published without it.
            try {
                val thumb = media.videoThumbnail(file)
                if (thumb != null) {
                    temps.add(thumb)
                    checkPublication114(generation, captured)
                    thumbId = repo.uploadStory114(
                        thumb, "thumb.jpg", "image/jpeg", captured,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                thumbId = null
            }
            // The session is rechecked right before the main upload and again after creation, so a
            // story from a changed session is not inserted into this feed.
            checkPublication114(generation, captured)
            val mediaId = repo.uploadStory114(
                file, "status.mp4", "video/mp4", captured,
            )
            val item = repo.createStory114(
                mediaId, "video", thumbId, caption,
                p.durationMs, audience, captured,
            )
            checkPublication114(generation, captured)
            // Добавляем опубликованный ролик в начало ленты.
            _feed.update { it.copy(items = StatusFeedOps.prepend(it.items, item), false, null) }
            openFeedAt(0)
            toast("Ролик опубликован")
        } catch (e: CancellationException) {
            // Отмену пробрасываем; finally снимет busy.
            throw e
        } catch (e: Exception) {
            toast(storyPublicationFailure123(e))
        } finally {
            temps.forEach { media.drop(it) }
            // Сброс busy только если поколение всё ещё наше.
            if (generation == epoch) setBusy(StatusesBusy.Idle)
        }
    }

    /**
     * Replaces only the busy field of the UI state.
     */
    private fun setBusy(b: StatusesBusy) = _ui.update { it.copy(busy = b) }

    // ── публикация фото ───
    /**
     * Публикует фото-сторис: загружает превью и оригинал, затем создаёт сторис.
     * Временные файлы удаляются в любом случае.
     */
    internal suspend fun publishPhoto(p: PendingPublish.Photo, caption: String, audience: String, generation: Long, captured: StoryOwner114) {
        // Unlike video, a thumbnail failure here fails the whole publication with a toast. The
        // session is checked before the thumbnail is made and again after the story is created.
        var thumb: File? = null
        setBusy(StatusesBusy.Uploading)
        try {
            checkPublication114(generation, captured)
            thumb = media.photoThumbnail(p.file)
            val thumbId = repo.uploadStory114(thumb, "thumb.jpg", "image/jpeg", captured)
            val mediaId = repo.uploadStory114(p.file, "photo.jpg", "image/jpeg", captured)
            // Photos are created with a fixed duration of 5000 ms.
            val item = repo.createStory114(
                mediaId,
                "photo",
                thumbId,
                caption,
                5000L,
                audience,
                captured,
            )
            checkPublication114(generation, captured)
            _feed.update { it.copy(StatusFeedOps.prepend(it.items, item), false, null) }
            openFeedAt(0)
            toast("Фото опубликовано")
        } catch (ce: CancellationException) {
            throw ce
        } catch (ex: Exception) {
            toast(storyPublicationFailure123(ex))
        } finally {
            if (thumb != null) media.drop(thumb)
            // The photo file is deleted whether the publication succeeded, failed or was
            // cancelled.
            media.drop(p.file)
            // Занятость сбрасывается, только если эпоха не сменилась.
            if (generation == epoch) setBusy(StatusesBusy.Idle)
        }
    }

    /**
     * Обновляет счётчики своих сторис в ленте; ошибки молча игнорируются.
     */
    internal suspend fun refreshOwnCounters() {
        // Skipped when nobody is logged in or the feed holds none of the user's stories. The owner
        // is looked up from the live user id, not the stored owner field.
        val my = me?.id ?: return
        if (_feed.value.items.none { it.mine }) return
        try {
            val captured = repo.storyOwner114(my)
            val fresh = repo.storiesByAuthor114(my, captured)
            // StatusFeedOps.mergeCounters updates counters on the user's items already in the
            // feed.
            _feed.update { it.copy(items = StatusFeedOps.mergeCounters(it.items, fresh)) }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            // Тихо проглатываем.
        }
    }

    internal fun patch(id: String, change: (StatusItem) -> StatusItem) {
        // The same change is applied to the feed, the viewer snapshot, and the comments sheet item
        // when the sheet shows that story.
        _feed.update { it.copy(items = StatusFeedOps.patch(it.items, id, change)) }
        // Тот же патч — в снимке просмотра и в открытых комментариях.
        _viewerItems.update { StatusFeedOps.patch(it, id, change) }
        _ui.update { st ->
            val c = st.comments
            if (c != null && c.item.id == id) st.copy(comments = c.copy(item = change(c.item))) else st
        }
    }

    internal fun toast(msg: String) {
        // trySend does not suspend, so when the buffer is full the toast is lost instead of
        // blocking the caller.
        _events.trySend(StatusesEvent.Toast(msg))
    }

    /**
     * Formats the shared byte limit used for photos and compressed videos as whole megabytes for
     * the toasts.
     */
    private fun limitMb() = RuFormats.wholeMegabytes(29_360_128L)

    override fun onCleared() {
        // Deletes files still waiting for a caption or the camera, which would otherwise remain in
        // storage.
        pending?.let { media.drop(it.file) }
        media.drop(cameraShot)
    }
}
