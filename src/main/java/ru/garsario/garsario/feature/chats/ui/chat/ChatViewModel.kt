/*
 * Holds the state of one open conversation. Every screen-facing change goes through `core`, and
 * `state` rebuilds the full `ChatUiState` from it together with the gateway's user, chat summary,
 * call summary and wallpaper URL, adding the family hub from section counters and the chat list.
 * `init` opens the chat, starts collecting socket events, the user and the stored feed, applies
 * cached read state and pins, then fetches the latest page, pins and presence in parallel. The
 * feed shows up to `feedLimit` stored messages, and older pages come in by raising that limit or
 * asking the gateway for more. One-off UI signals (snackbars, input focus, scroll requests) go out
 * through `events`. Most work runs in `viewModelScope`; only the final mark-read uses `appScope`.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.calls.CallSummary
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatReadState
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.TextAdmission124
import ru.garsario.garsario.feature.chats.ui.list.familySubgroups
import ru.garsario.garsario.feature.chats.ui.media.OutgoingMedia
import ru.garsario.garsario.feature.contacts.data.ContactNameLookup
import ru.garsario.garsario.feature.reads.data.SectionUnread

/**
 * Одна открытая беседа: лента сообщений из кэша с догрузкой, отправка, ответ, правка, удаление,
 * реакции, пересылка, выделение, закрепы, набор текста, присутствие собеседника и упоминания.
 * Всё, что видит экран, собирается в [state] из [core] и данных шлюза.
 */
@HiltViewModel(assistedFactory = ChatViewModel.Factory::class)
class ChatViewModel @AssistedInject constructor(
    @Assisted private val route: ChatRoute,
    val gw: ChatScreenGateway,
    private val appScope: CoroutineScope,
    private val contactNames: ContactNameLookup,
) : ViewModel() {

    /**
     * The route comes in through assisted injection, so each opened chat gets its own model bound
     * to that route.
     */
    @AssistedFactory
    interface Factory { fun create(route: ChatRoute): ChatViewModel }

    /** What the list and the composer are built from; every change replaces it. */
    data class Core(
        /** Newest first. */
        val messages: List<ChatMessage> = emptyList(),
        val selected: Set<String> = emptySet(),
        val readState: ChatReadState? = null,
        val hasMoreOlder: Boolean = true,
        val loadingOlder: Boolean = false,
        val loading: Boolean = true,
        val loadFailed: Boolean = false,
        val replyTo: ChatMessage? = null,
        val editing: ChatMessage? = null,
        val typers: List<TypingSignal> = emptyList(),
        val presence: PeerPresence? = null,
        val pins: List<PinnedMessage> = emptyList(),
        val pinIndex: Int = 0,
        val callVideo: Boolean? = null,
        val seeking: Boolean = false,
        val highlightId: String? = null,
        val highlightOn: Boolean = false,
    )

    /** The part of [Core] the rows depend on. */
    data class RowInputs(
        val readState: ChatReadState?,
        val selected: Set<String>,
        val hasMoreOlder: Boolean,
        val loadingOlder: Boolean,
    )

    /** One emission of the stored feed. */
    data class Feed(val messages: List<ChatMessage>?)

    /** The data around the chat: the chat list, section counters, the call, the wallpaper and contact names. */
    data class Env(
        val list: List<ChatSummary>,
        val unread: SectionUnread,
        val summary: CallSummary?,
        val s: String?,
        val map: Map<String, String>,
    )

    /**
     * Fixed for the model's lifetime; every gateway call and socket filter uses this id.
     */
    val chatId: String = route.chatId

    /**
     * A message id in the route starts the screen already highlighting it; `init` then seeks it
     * through `showMessage`.
     */
    val core = MutableStateFlow(Core(highlightId = route.highlightMessageId))

    /**
     * No replay, and 16 extra slots. `tryEmit` fails and drops the event when the buffer is full,
     * and events sent while nothing collects are lost.
     */
    private val _events = MutableSharedFlow<ChatEvent>(extraBufferCapacity = 16)
    val events: Flow<ChatEvent> = _events.asSharedFlow()

    /** The composer's text. */
    var input by mutableStateOf(TextFieldValue())

    /** The screen is gone: late failures no longer restore drafts or show notices. */
    internal var cleared124 = false

    /** A delete run is in progress. */
    val deleting = AtomicBoolean(false)

    /** The account and visibility the recent media were offered under. */
    val mediaOwner090: ChatMentionOwner? = gw.mentionOwner()
    /**
     * Read once at construction, next to the owner above, and never refreshed.
     */
    val mediaVisibility090: Long = gw.mediaVisibility090()

    /**
     * The owner is re-read from the gateway on every use, and the member fetch is always for this
     * chat.
     */
    val mentions = ChatMentions089(
        scope = viewModelScope,
        currentOwner = { gw.mentionOwner() },
        names = contactNames.names,
        fetch = { owner -> gw.members(chatId, owner) },
    )
    /**
     * Re-exposed from the mentions helper so the screen can observe them straight from the model.
     */
    val mentionsActive: StateFlow<Boolean> = mentions.active
    val mentionCandidates: StateFlow<List<ChatMentionCandidate>> = mentions.candidates
    val mentionsLoading: StateFlow<Boolean> = mentions.loading
    val mentionsError: StateFlow<String?> = mentions.error

    /**
     * Null means the add-people sheet is closed; `openAddPeople` starts it with an empty pick.
     */
    private val _addPeople = MutableStateFlow<AddPeopleState?>(null)
    val addPeople: StateFlow<AddPeopleState?> = _addPeople.asStateFlow()

    /**
     * Null means no message-info panel is open.
     */
    private val _messageInfo = MutableStateFlow<MessageInfoUi?>(null)
    internal val messageInfo: StateFlow<MessageInfoUi?> = _messageInfo.asStateFlow()

    /** How many stored messages the feed shows; grows as older pages are opened. */
    private val feedLimit = MutableStateFlow(PAGE)
    /**
     * Zero means no typing signal is outstanding. `stopTyping` checks this to avoid sending a stop
     * that nobody needs.
     */
    private var lastTypingSentAt = 0L
    /**
     * One pending clear job per typing user id, cancelled and replaced whenever that user sends a
     * new signal.
     */
    private val typingClears = HashMap<String, Job>()

    /**
     * This chat's entry from the chat list with the local contact name applied. Names are read as
     * they stand at each list emission, and `gw.chat(chatId)` seeds the value before the first
     * one. `Eagerly` keeps it hot for `togglePinned` and presence lookups.
     */
    private val summary: StateFlow<ChatSummary?> = gw.chats
        .map { list -> list.firstOrNull { it.id == chatId }?.let { recipientWithLocalName(it, contactNames.names.value) } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, gw.chat(chatId))

    /**
     * Any change in core, the user, the summary, the call or the wallpaper URL rebuilds the whole
     * state. The second combine adds the family hub only for family hub chats, using an empty
     * family id when none is known. The seed has no call or wallpaper yet.
     */
    val state: StateFlow<ChatUiState> = combine(
        core,
        gw.me,
        summary,
        gw.callSummary,
        gw.heritageUrl,
    ) { c, me, chat, call, heritage -> uiState(c, me, chat, call, heritage) }
        .combine(combine(gw.sectionUnread, gw.chats, ::Pair)) { s, (unread, list) ->
            if (s.info.isFamilyHub) s.copy(hub = familyHub(unread, familySubgroups(list, s.info.familyId.orEmpty()))) else s
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, uiState(core.value, gw.me.value, summary.value, null, null))

    /**
     * The socket is ensured and the chat marked open before the collectors start. Cached read
     * state and pins are applied synchronously, so the first frames show them before the network
     * loads finish.
     */
    init {
        gw.ensureSocket()
        gw.chatOpened(chatId)
        // For family chats the section counters are refreshed too; a failure there is ignored.
        if (route.type == "family") viewModelScope.launch { runCatching { gw.refreshSections() } }
        viewModelScope.launch { gw.socketEvents.collect(SocketEventCollector(this@ChatViewModel)) }
        viewModelScope.launch { gw.me.filterNotNull().collect(MentionsCollector(this@ChatViewModel)) }
        viewModelScope.launch { feed().collect(MessagesCollector(this@ChatViewModel)) }
        gw.cachedReadState(chatId)?.let { rs -> core.update { it.copy(readState = rs) } }
        gw.cachedPins(chatId)?.let { pins -> core.update { it.copy(pins = ChatPins.parseList(pins, now())) } }
        viewModelScope.launch { loadLatest() }
        viewModelScope.launch { loadPins() }
        viewModelScope.launch { loadPresence() }
        // Safe to call before the first page arrives, because `showMessage` waits until loading
        // ends.
        route.highlightMessageId?.let(::showMessage)
    }

    /**
     * `flatMapLatest` drops the previous query whenever `feedLimit` changes and subscribes again
     * with the larger limit. With no text echo the list passes unchanged. Otherwise it goes
     * through `localFeedStep`, and a null result becomes an empty list.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun feed(): Flow<List<ChatMessage>> = feedLimit
        .flatMapLatest { limit -> gw.feed(chatId, limit) }
        .map { list ->
            val echo = gw.textEcho124 ?: return@map list
            localFeedStep(Feed(list), echo, this).messages.orEmpty()
        }

    /**
     * Uses the gateway's clock rather than the system clock, so all time-based labels share one
     * source.
     */
    private fun now(): Instant = Instant.ofEpochMilli(gw.nowMs())

    /**
     * Each chat field falls back to the route's value while the chat is not yet in the list. A
     * blank peer name falls through to the chat title, then the route title.
     */
    private fun uiState(c: Core, me: ru.garsario.garsario.feature.auth.data.UserModel?, chat: ChatSummary?, call: CallSummary?, heritage: String?): ChatUiState {
        val info = ChatInfo(
            chatId = chatId,
            title = chat?.peerName?.takeIf { it.isNotBlank() } ?: chat?.title ?: route.title,
            peerId = chat?.peerId ?: route.peerId,
            type = chat?.type ?: route.type,
            systemKey = chat?.systemKey ?: route.systemKey,
            avatarUrl = chat?.avatarUrl ?: route.avatarUrl,
            familyId = chat?.familyId ?: route.familyId,
        )
        val zone = gw.zone()
        val selectedMessages = c.messages.filter { it.id in c.selected }
        // A call counts as here if a socket event reported one (`callVideo` set), or the gateway's
        // call summary is active in this room. Only group chats show the banner.
        val callHere = c.callVideo != null || (call?.active == true && call.roomId == chatId)
        return ChatUiState(
            info = info,
            me = me,
            loading = c.loading,
            loadingLatest = c.loading,
            loadFailed = c.loadFailed,
            rows = ChatFeed.buildRows(
                newestFirst = c.messages,
                meId = me?.id,
                readState = c.readState,
                selected = c.selected,
                partialTop = c.hasMoreOlder,
                loadingOlder = c.loadingOlder,
                now = now(),
                zone = zone,
            ),
            hasMessages = c.messages.isNotEmpty(),
            selectedCount = c.selected.size,
            canDeleteSelected = selectedMessages.isNotEmpty() && selectedMessages.any { ChatFeed.canDelete(it, me) },
            typing = ChatSocketEvents.typingLabel(c.typers.filter { it.typing }, info.direct),
            typers = c.typers.filter { it.typing }.map { Typer(it.userId, it.name) },
            presence = if (info.direct) ChatPresence.label(c.presence, now(), zone) else null,
            pins = c.pins,
            pinIndex = ChatPins.clampIndex(c.pinIndex, c.pins.size),
            callBanner = callHere && !info.direct,
            callBannerVideo = c.callVideo ?: (call?.video == true),
            replyTo = c.replyTo,
            editing = c.editing,
            seeking = c.seeking,
            highlightId = c.highlightId,
            highlightOn = c.highlightOn,
            inChatList = chat != null,
            pinned = chat?.pinned == true,
            muted = chat?.muted == true,
            peerBlocked = chat?.peerBlocked == true,
            heritageUrl = heritage,
            membersCount = chat?.membersCount ?: 0,
        )
    }

    // ── Лента ───────────────────────────────────────────────────────────────

    private suspend fun loadLatest() {
        // `syncLatest` reports whether more history exists. Older paging stays enabled if it says
        // so or if a full page (40) is already stored.
        try {
            val more = gw.syncLatest(chatId)
            core.update { it.copy(loading = false, loadFailed = false, hasMoreOlder = more || it.messages.size >= PAGE) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cleared screen is not recorded as a failed load.
            throw e
        } catch (e: Exception) {
            core.update { it.copy(loading = false, loadFailed = true) }
        }
        // Runs after success and after failure alike. A mark-read failure is ignored.
        refreshReadState()
        runCatching { gw.markRead(chatId) }
    }

    private suspend fun refreshReadState() {
        // A failed or empty answer keeps the read state already shown.
        val rs = runCatching { gw.readState(chatId) }.getOrNull() ?: return
        core.update { it.copy(readState = rs) }
    }

    /** The list came near its oldest loaded message: show more of the cache, or load an older page. */
    fun onNearTop() {
        // Ignored while the first page or an older page is still loading, so a scroll cannot start
        // a second load.
        val c = core.value
        if (c.loadingOlder || c.loading) return
        val stored = c.messages.size
        // Raises the limit only when the feed is full. Example: limit 40 and 40 stored gives 40 ≥
        // 39 and 40 ≤ 80, so the limit becomes 80. With only 30 stored under a limit of 40 nothing
        // changes, because the cache has no more to show.
        if (stored >= feedLimit.value - 1 && feedLimit.value <= stored + PAGE) {
            feedLimit.value = stored + PAGE
        }
        // The cache step above runs even when the server has nothing older; only the network load
        // is skipped.
        if (!c.hasMoreOlder) return
        core.update { it.copy(loadingOlder = true) }
        viewModelScope.launch { loadOlderPage() }
    }

    /**
     * Returns whether more messages became available, which `showMessage` uses to decide whether
     * to keep seeking.
     */
    private suspend fun loadOlderPage(): Boolean {
        try {
            val count = gw.countMessages(chatId)
            // If the store already holds more than is shown, only the limit grows and no network
            // call is made. Example: 80 stored, 40 shown gives a limit of at least 80.
            if (count > core.value.messages.size) {
                feedLimit.value = maxOf(feedLimit.value, core.value.messages.size + PAGE)
                core.update { it.copy(loadingOlder = false) }
                return true
            }
            val result = gw.loadOlder(chatId)
            // The limit covers all stored, newly added, plus one more page, so the feed can show
            // everything fetched.
            feedLimit.value = maxOf(feedLimit.value, count + result.added + PAGE)
            // A failed fetch keeps paging enabled so the next scroll tries again.
            core.update { it.copy(loadingOlder = false, hasMoreOlder = result.hasMore || result.failed) }
            return result.added > 0
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On an error `hasMoreOlder` is left unchanged and the caller gets false.
            core.update { it.copy(loadingOlder = false) }
            return false
        }
    }

    // ── Ввод и отправка ─────────────────────────────────────────────────────

    fun onInputChange(value: TextFieldValue) {
        // Mentions see every change, including emoji inserts routed here.
        input = value
        mentions.onInput(value)
        // Clearing the text sends a stop signal, if a typing signal had been sent.
        if (value.text.isBlank()) {
            stopTyping()
            return
        }
        val nowMs = gw.nowMs()
        // Throttled: a typing signal goes out at most once per `TYPING_THROTTLE_MS`. The sender
        // name is the user's first and last name, or an empty string when neither is known.
        if (nowMs - lastTypingSentAt >= ChatSocketEvents.TYPING_THROTTLE_MS) {
            lastTypingSentAt = nowMs
            val me = gw.me.value
            val name = listOfNotNull(me?.firstName, me?.lastName).joinToString(" ").trim()
            gw.emit(ChatSocketEvents.TYPING, ChatSocketEvents.typingPayload(chatId, name))
        }
    }

    private fun stopTyping() {
        // Resetting to zero makes the next keystroke send a typing signal at once.
        if (lastTypingSentAt == 0L) return
        lastTypingSentAt = 0L
        gw.emit(ChatSocketEvents.TYPING, ChatSocketEvents.stopTypingPayload(chatId))
    }

    fun insertEmoji(emoji: String) {
        val v = input
        // The selection may be reversed or out of range, so it is ordered and clamped. Example:
        // text "ab" with selection (2, 0) replaces 0..2, leaving the emoji with the caret right
        // after it.
        val start = minOf(v.selection.start, v.selection.end).coerceIn(0, v.text.length)
        val end = maxOf(v.selection.start, v.selection.end).coerceIn(0, v.text.length)
        // The caret offset counts UTF-16 units, so a two-unit emoji moves it by 2.
        onInputChange(TextFieldValue(v.text.replaceRange(start, end, emoji), TextRange(start + emoji.length)))
    }

    fun insertMention(candidate: ChatMentionCandidate) {
        // A null from `select` leaves the input as it is. This path bypasses `onInputChange`, so
        // it sends no typing signal.
        mentions.select(candidate)?.let { value ->
            input = value
            mentions.onInput(value)
        }
    }

    fun selectMention(candidate: ChatMentionCandidate) = insertMention(candidate)

    fun dismissMentions() = mentions.close()

    fun retryMentions() = mentions.retry()

    /** Sends the composer's text, or saves the edit when a message is being edited. */
    fun send() {
        // The trimmed text is what gets sent, but the untrimmed input is kept as the draft to
        // restore.
        val text = input.text.trim()
        if (text.isEmpty()) return
        val c = core.value
        val editing = c.editing
        val draft = input
        // The composer is cleared before any network work, so the user can type the next message
        // at once.
        input = TextFieldValue()
        mentions.onInput(input)
        stopTyping()
        // Saving an edit also ends edit mode right away. A failed edit only shows a notice and
        // does not restore the draft.
        if (editing != null) {
            core.update { it.copy(editing = null) }
            viewModelScope.launch {
                try {
                    gw.editMessage(chatId, editing.id, text)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    snack(ApiErrors.message(e))
                }
            }
            return
        }
        val reply = c.replyTo
        // The reply target is consumed now, whatever the send's outcome.
        core.update { it.copy(replyTo = null) }
        sendText(text, reply, draft)
    }

    private fun sendText(text: String, reply: ChatMessage?, draft: TextFieldValue) {
        // Prepared synchronously before the coroutine starts. A non-null admission takes the
        // prepared-queue path instead of `enqueueText`.
        val admission = gw.prepareText124(chatId, text, reply)
        viewModelScope.launch {
            if (admission != null) {
                persistAdmission124(admission, draft)
                return@launch
            }
            try {
                gw.enqueueText(chatId, text, reply)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The draft comes back only while the screen is alive and the composer is still
                // empty, so text typed meanwhile is not overwritten.
                if (!cleared124 && input.text.isBlank()) input = draft
                snack(ApiErrors.message(e))
            }
        }
    }

    /** Queues a prepared message; when it could not be stored, the draft comes back. */
    internal suspend fun persistAdmission124(request: TextAdmission124, originalDraft: TextFieldValue) {
        // Read once, so success and failure handling see the same echo instance.
        val echo = gw.textEcho124
        try {
            // Messages with attachments go to the media queue, the rest to the text queue; the
            // echo is settled only after queueing succeeds.
            if (request.message.attachments.isEmpty()) gw.enqueuePreparedText124(request) else gw.enqueuePreparedMedia124(request)
            echo?.settled(request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure the gateway is asked whether the message was stored anyway; an error in
            // that check gives null. Without an echo, only a notice is shown.
            val durable = runCatching { gw.textAdmissionDurable124(request) }.getOrNull()
            if (echo != null) persistAdmissionFinish(request, echo, durable, originalDraft) else snack(ApiErrors.message(e))
        }
    }

    /** Sends the picked media, one message each; only the first carries the reply. */
    fun sendMedia(items: List<OutgoingMedia>) {
        // The reply is cleared before sending even if every item then fails.
        val reply = core.value.replyTo
        core.update { it.copy(replyTo = null) }
        viewModelScope.launch {
            // Items are queued in order, and a failure of one shows a notice and moves on to the
            // next.
            items.forEachIndexed { index, item ->
                try {
                    gw.enqueueMedia(chatId, item.attachments, item.text, if (index == 0) reply else null)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    snack(ApiErrors.message(e))
                }
            }
        }
    }

    /** Invites the chat to a mini-game with a message. */
    fun inviteToGame(game: String) {
        // Sent with an empty draft, so a failure has no text to restore.
        sendText("🎲 $game", null, TextFieldValue())
    }

    fun retryPending(m: ChatMessage) {
        // Only local (unsent) messages can be retried; the retry is made by the message's chat id.
        if (m.isLocal) gw.retryPending(m.chatId)
    }

    fun dropPending(m: ChatMessage) {
        // The owner is captured before the coroutine starts, so the run uses the account current
        // at the tap.
        val owner = gw.mentionOwner()
        viewModelScope.launch { DropPendingRun(null, owner, this@ChatViewModel, m).run() }
    }

    // ── Ответ, правка ───────────────────────────────────────────────────────

    fun startReply(m: ChatMessage) {
        // Unsent local messages cannot be replied to. Starting a reply ends any edit.
        if (m.isLocal) return
        core.update { it.copy(replyTo = m, editing = null) }
        _events.tryEmit(ChatEvent.FocusInput)
    }

    fun cancelReply() = core.update { it.copy(replyTo = null) }

    fun startEdit(m: ChatMessage) {
        // The message text fills the composer with the caret at its end. Starting an edit clears
        // any reply.
        val text = m.text.orEmpty()
        core.update { it.copy(editing = m, replyTo = null) }
        input = TextFieldValue(text, TextRange(text.length))
        _events.tryEmit(ChatEvent.FocusInput)
    }

    fun cancelEditing() {
        // Does nothing outside edit mode, so the composer is not wiped by mistake.
        if (core.value.editing == null) return
        core.update { it.copy(editing = null) }
        input = TextFieldValue()
    }

    fun cancelEdit() = cancelEditing()

    fun jumpToReply(m: ChatMessage) {
        // Messages without a reply target are ignored. A deleted target shows a notice instead of
        // seeking.
        val id = m.replyToId ?: return
        if (m.replyToDeleted) {
            snack("Сообщение удалено")
            return
        }
        showMessage(id)
    }

    /** Highlights the message and scrolls to it, loading older pages until it is there. */
    fun showMessage(id: String) {
        // The highlight is set before the message is found, so it shows as soon as the row
        // appears.
        core.update { it.copy(highlightId = id, highlightOn = true) }
        viewModelScope.launch {
            // Waits until the first page has finished, whether it loaded or failed.
            core.first { !it.loading } // looks once the first page has loaded
            if (core.value.messages.none { it.id == id }) {
                core.update { it.copy(seeking = true) }
                var pages = 0
                // Pages back at most `MAX_SEEK_PAGES` (30) times. It stops early when a page added
                // nothing and no older history remains.
                while (core.value.messages.none { it.id == id } && pages < MAX_SEEK_PAGES) {
                    pages++
                    if (!loadOlderPage() && !core.value.hasMoreOlder) break
                    // A short pause between pages before the loop checks the messages again.
                    delay(50)
                }
                core.update { it.copy(seeking = false) }
                if (core.value.messages.none { it.id == id }) {
                    snack("Сообщение не найдено")
                    return@launch
                }
            }
            // `emit` suspends, unlike `tryEmit`, so the scroll request waits for buffer space
            // rather than being dropped.
            _events.emit(ChatEvent.ScrollToMessage(id))
            delay(HIGHLIGHT_MS)
            // The highlight is turned off only if it still belongs to this message; a later
            // `showMessage` may have taken it over.
            core.update { if (it.highlightId == id) it.copy(highlightOn = false) else it }
        }
    }

    // ── Реакции, удаление, пересылка ────────────────────────────────────────

    fun react(m: ChatMessage, emoji: String) {
        // Unsent local messages cannot take reactions.
        if (m.isLocal) return
        viewModelScope.launch {
            try {
                gw.react(chatId, m.id, emoji)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                snack(ApiErrors.message(e))
            }
        }
    }

    /** What deleting the selection would remove; null when nothing is selected. */
    fun deletePlan(): DeletePlan? {
        // Works in chronological order. Example: 5 selected with 3 deletable gives a plan of those
        // 3 plus a count of 2 skipped.
        val picked = ChatFeed.selectedChronological(core.value.messages, core.value.selected)
        if (picked.isEmpty()) return null
        val me = gw.me.value
        val deletable = picked.filter { ChatFeed.canDelete(it, me) }
        return DeletePlan(deletable, picked.size - deletable.size)
    }

    /** Deletes the messages of [plan] for everyone; one run at a time. */
    fun confirmDelete(plan: DeletePlan) {
        // Does nothing when nothing is deletable. The compare-and-set lets only one run start
        // while `deleting` is set.
        if (plan.deletable.isEmpty() || !deleting.compareAndSet(false, true)) return
        exitSelection()
        viewModelScope.launch { ConfirmDeleteRun(plan, this@ChatViewModel).run() }
    }

    /**
     * A hot copy of the chat list, so `forwardTargets` can read it synchronously; empty until the
     * first emission.
     */
    private val chatList: StateFlow<List<ChatSummary>> =
        gw.chats.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Chats a message may be forwarded to. */
    fun forwardTargets(): List<ChatSummary> = chatList.value.filter { !it.readOnly && !it.archived }

    fun forwardOne(target: ChatSummary, m: ChatMessage) {
        // Forwards just this message to the one target.
        viewModelScope.launch { forwardSelectedMessages(listOf(m), this@ChatViewModel, target) }
    }

    /** Forwards [single], or the selection, to every target. */
    fun forwardMany(targets: List<ChatSummary>, single: ChatMessage?) {
        // A single message takes priority over the selection; the selection is sent oldest first.
        val items = single?.let(::listOf) ?: ChatFeed.selectedChronological(core.value.messages, core.value.selected)
        // Nothing happens with no messages or no targets.
        if (items.isEmpty() || targets.isEmpty()) return
        viewModelScope.launch { ForwardManyRun(targets, items, this@ChatViewModel, single).run() }
    }

    // ── Выделение ───────────────────────────────────────────────────────────

    fun toggleSelect(m: ChatMessage) {
        // Messages that `ChatFeed.canSelect` rejects never enter the selection.
        if (!ChatFeed.canSelect(m)) return
        core.update { it.copy(selected = ChatFeed.toggle(it.selected, m)) }
    }

    fun exitSelection() = core.update { it.copy(selected = emptySet()) }

    /** Selects the day, or clears it when all of it is already selected. */
    fun toggleDay(dayKey: Int) {
        // The all-selected check uses this snapshot. An empty day counts as not all selected, so
        // toggling it selects.
        val c = core.value
        val zone = gw.zone()
        val day = ChatFeed.daySelectable(c.messages, dayKey, zone)
        val all = day.isNotEmpty() && day.all { it.id in c.selected }
        core.update { it.copy(selected = ChatFeed.setDay(it.selected, it.messages, dayKey, !all, zone)) }
    }

    /**
     * Unlike `toggleDay`, always selects and never clears.
     */
    fun selectWholeDay(dayKey: Int) =
        core.update { it.copy(selected = ChatFeed.setDay(it.selected, it.messages, dayKey, true, gw.zone())) }

    /** The selected messages' text, oldest first. */
    fun selectedText(): String =
        ChatFeed.selectedChronological(core.value.messages, core.value.selected)
            .mapNotNull { it.text?.takeIf(String::isNotBlank) }
            .joinToString("\n\n")

    // ── Закрепы ─────────────────────────────────────────────────────────────

    private suspend fun loadPins() {
        // A failure or empty answer keeps the cached pins. A success is stored so the next open
        // starts from it.
        val element = runCatching { gw.pins(chatId) }.getOrNull() ?: return
        gw.rememberPins(chatId, element)
        core.update { it.copy(pins = ChatPins.parseList(element, now())) }
    }

    /** Scrolls to the pin the bar shows and moves the bar to the next one. */
    fun onPinnedBarTap() {
        val c = core.value
        // The index is clamped in case the pins shrank since it was set. With no pins, nothing
        // happens.
        val pin = c.pins.getOrNull(ChatPins.clampIndex(c.pinIndex, c.pins.size)) ?: return
        // The bar moves on before scrolling, so repeated taps cycle through the pins.
        core.update { it.copy(pinIndex = ChatPins.nextIndex(it.pinIndex, it.pins.size)) }
        showMessage(pin.id)
    }

    fun pin(m: ChatMessage, duration: PinDuration) = updatePins { gw.pinMessage(chatId, m.id, duration.hours) }

    fun unpin(m: ChatMessage) = updatePins { gw.unpinMessage(chatId, m.id) }

    /**
     * A null result leaves the pins unchanged. A new list restarts the bar at the first pin.
     */
    private fun updatePins(call: suspend () -> kotlinx.serialization.json.JsonElement?) {
        viewModelScope.launch {
            try {
                val element = call() ?: return@launch
                gw.rememberPins(chatId, element)
                core.update { it.copy(pins = ChatPins.parseList(element, now()), pinIndex = 0) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                snack(ApiErrors.message(e))
            }
        }
    }

    // ── Чат целиком ─────────────────────────────────────────────────────────

    fun togglePinned() = chatAction { gw.setPinned(chatId, !(summary.value?.pinned ?: false)) }

    fun toggleMuted() = chatAction { gw.setMuted(chatId, !(summary.value?.muted ?: false)) }

    fun unblockPeer() {
        // The peer comes from the summary first, then from the route; with neither, nothing
        // happens.
        val peer = summary.value?.peerId ?: route.peerId ?: return
        chatAction { gw.setBlocked(peer, false) }
    }

    /** Publishes a proposal of a moderated chat as an announcement. */
    fun publish(text: String) = chatAction {
        gw.publishAnnouncement(text)
        // The success notice shows only once the announcement call returns.
        snack("Объявление опубликовано")
    }

    /**
     * Runs the action in the background and turns any failure except cancellation into a snackbar.
     */
    private fun chatAction(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                snack(ApiErrors.message(e))
            }
        }
    }

    fun startCall(video: Boolean) {
        val info = state.value.info
        // Uses the built state's `canCall`, so a call cannot start where the screen would not
        // offer one.
        if (!info.canCall) return
        gw.startCall(chatId, info.title, video, info.direct)
    }

    // ── Участники ───────────────────────────────────────────────────────────

    fun openAddPeople() {
        _addPeople.value = AddPeopleState()
    }

    fun closeAddPeople() {
        _addPeople.value = null
    }

    /**
     * Picks are keyed by person id; tapping a picked person removes them. While the sheet is
     * closed, the state stays null.
     */
    fun togglePerson(p: PersonPick) = _addPeople.update { s ->
        s?.copy(picked = if (p.id in s.picked) s.picked - p.id else s.picked + (p.id to p))
    }

    fun confirmAddPeople() {
        val s = _addPeople.value ?: return
        // Ignored with nothing picked or while a save is running, which prevents double submits.
        if (s.picked.isEmpty() || s.saving) return
        _addPeople.value = s.copy(saving = true, error = null)
        viewModelScope.launch {
            try {
                gw.addMembers(chatId, s.picked.keys.toList())
                _addPeople.value = null
                snack("Участники добавлены")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the sheet stays open with its picks and shows the error.
                _addPeople.update { it?.copy(saving = false, error = ApiErrors.message(e)) }
            }
        }
    }

    // ── Информация о сообщении ──────────────────────────────────────────────

    fun openMessageInfo(m: ChatMessage) {
        // The panel opens at once in a loading state.
        _messageInfo.value = MessageInfoUi(m, loading = true)
        viewModelScope.launch {
            val info = try {
                gw.messageInfo(chatId, m.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // The answer is applied only if the panel still shows this message. A null answer,
            // failed or not, marks it as an error.
            _messageInfo.update { ui -> ui?.takeIf { it.message.id == m.id }?.copy(info = info, loading = false, error = info == null) }
        }
    }

    fun closeMessageInfo() {
        _messageInfo.value = null
    }

    // ── События ─────────────────────────────────────────────────────────────

    fun snack(text: String) {
        // `tryEmit` never suspends; a notice is dropped when the buffer is full or nothing
        // collects.
        _events.tryEmit(ChatEvent.Snack(text))
    }

    fun onSocketEvent(e: SocketEvent) {
        val myId = gw.me.value?.id
        when (e.name) {
            // The typing parser gets this chat's id and the user's own id, and a null result is
            // ignored.
            ChatSocketEvents.TYPING -> ChatSocketEvents.typing(e.data, chatId, myId)?.let(::applyTyping)
            // Read state is refreshed only for reads that `isForeignRead` accepts for this chat.
            ChatSocketEvents.READ -> if (ChatSocketEvents.isForeignRead(e.data, chatId, myId)) {
                viewModelScope.launch { refreshReadState() }
            }
            // An ongoing call here records whether it is video; a finished call clears it, which
            // can hide the banner.
            ChatSocketEvents.CALL_ONGOING -> ChatSocketEvents.ongoingCallVideo(e.data, chatId)?.let { video ->
                core.update { it.copy(callVideo = video) }
            }
            ChatSocketEvents.CALL_CANCELLED -> if (ChatSocketEvents.isCallFinished(e.data, chatId)) {
                core.update { it.copy(callVideo = null) }
            }
            "presence:update" -> core.update {
                // Presence is applied against the peer from the summary, falling back to the
                // route.
                it.copy(presence = ChatPresence.applyEvent(e.data, summary.value?.peerId ?: route.peerId, it.presence))
            }
            "message:new" -> if ((e.data as? kotlinx.serialization.json.JsonObject)?.get("chatId")
                    ?.let { (it as? kotlinx.serialization.json.JsonPrimitive)?.content } == chatId
            ) {
                // A new message in this open chat is marked read at once; a failure is ignored.
                viewModelScope.launch { runCatching { gw.markRead(chatId) } }
            }
            "message:pinned", "message:unpinned", "chat:pins" -> ChatPins.fromEvent(e.data, chatId, now())?.let { pins ->
                core.update { it.copy(pins = pins) }
            }
            "socket:connected" -> viewModelScope.launch { loadLatest() }
        }
    }

    private fun applyTyping(signal: TypingSignal) {
        // Each user keeps at most one signal. A stop signal stays in the list but is filtered out
        // by `uiState`.
        core.update { c -> c.copy(typers = c.typers.filter { it.userId != signal.userId } + signal) }
        // Any pending clear for this user is cancelled, so only the latest signal's timer counts.
        typingClears.remove(signal.userId)?.cancel()
        if (signal.typing) {
            // Still typing after `TYPING_CLEAR_MS` with no new signal drops the user from the
            // list.
            typingClears[signal.userId] = viewModelScope.launch {
                delay(ChatSocketEvents.TYPING_CLEAR_MS)
                core.update { c -> c.copy(typers = c.typers.filter { it.userId != signal.userId }) }
            }
        }
    }

    private suspend fun loadPresence() {
        // Unlike elsewhere, the route's peer takes priority over the summary's. With no peer,
        // presence is never loaded.
        val peer = route.peerId ?: summary.value?.peerId ?: return
        gw.cachedPresence(peer)?.let { cached -> core.update { it.copy(presence = ChatPresence.parse(cached)) } }
        // Cached presence shows first; a failed fetch keeps it.
        val fresh = runCatching { gw.presence(peer) }.getOrNull() ?: return
        core.update { it.copy(presence = ChatPresence.parse(fresh)) }
    }

    /** The screen is shown, again too: its family is the active one, whatever a chat opened meanwhile set. */
    fun onStart() = gw.setActiveFamily(route.familyId)

    /** The screen went to the background. */
    fun onStop() {
        // Leaving the screen ends any typing signal so the peer does not see a stale one.
        stopTyping()
    }

    override fun onCleared() {
        // Set first, so sends still failing after this no longer restore drafts.
        cleared124 = true
        stopTyping()
        gw.chatClosed(chatId)
        // `viewModelScope` is cancelled as the model is cleared, so the last mark-read runs on the
        // app scope.
        appScope.launch { runCatching { gw.markRead(chatId) } }
        super.onCleared()
    }

    companion object {
        /**
         * Page size for the feed limit and the "full page" test; seek page cap; highlight duration
         * in milliseconds.
         */
        private const val PAGE = 40
        private const val MAX_SEEK_PAGES = 30
        private const val HIGHLIGHT_MS = 2_000L
    }
}

/** Deletes one chunk of messages in parallel; true for each that went. */
internal suspend fun CoroutineScope.deleteChunk(chunk: List<ChatMessage>, model: ChatViewModel): List<Boolean> =
    model.deleteMessages(this, chunk)
