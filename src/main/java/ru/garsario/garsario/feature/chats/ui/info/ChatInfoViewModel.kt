/*
 * Holds the state and one-off actions of the chat info screen for a single chat, described by the
 * route. Background loads and action flags are written only into the private Core flow. Core is
 * then merged with the gateway's chat list, favorites, the current user, media counts and local
 * contact names into one eagerly shared state. Actions send snackbars, navigation and share
 * requests through a buffered event channel. The add-people dialog has a separate nullable flow,
 * and leaving a group needs askLeaveGroup, then confirmLeaveGroup, then consumeGroupLeft, all tied
 * to one captured leave snapshot.
 */
package ru.garsario.garsario.feature.chats.ui.info

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.app.nav.ChatInfoRoute
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.util.Names
import ru.garsario.garsario.feature.chats.data.ChatInfoRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatMember
import ru.garsario.garsario.feature.chats.data.ChatMembers
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.CommonGroup
import ru.garsario.garsario.feature.chats.data.GroupLeave093Rules
import ru.garsario.garsario.feature.chats.ui.chat.AddPeopleState
import ru.garsario.garsario.feature.chats.ui.chat.CallInviteRoster
import ru.garsario.garsario.feature.chats.ui.chat.ChatInfo
import ru.garsario.garsario.feature.chats.ui.chat.ChatPresence
import ru.garsario.garsario.feature.chats.ui.chat.ChatScreenGateway
import ru.garsario.garsario.feature.chats.ui.chat.PeerPresence
import ru.garsario.garsario.feature.chats.ui.chat.PersonPick
import ru.garsario.garsario.feature.chats.ui.chat.callInviteRoster
import ru.garsario.garsario.feature.chats.ui.chat.callSelectedMembers
import ru.garsario.garsario.feature.chats.ui.list.commandErrorText
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.MediaFavorites
import ru.garsario.garsario.feature.contacts.data.ContactNames
import ru.garsario.garsario.feature.families.ui.CrestImagePreparer
import ru.garsario.garsario.feature.profile.data.PublicCard
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * Состояние и действия экрана «Информация о чате»: presence собеседника, карточка публичного
 * профиля, счётчики медиа и избранного, участники группы, общие группы, экспорт, выход из
 * группы, добавление участников, шаринг контакта.
 */
@HiltViewModel(assistedFactory = ChatInfoViewModel.Factory::class)
class ChatInfoViewModel @AssistedInject constructor(
    @Assisted private val route: ChatInfoRoute,
    private val gw: ChatScreenGateway,
    private val repo: ChatInfoRepository,
    private val chatList: ChatListRepository,
    private val users: UsersRepository,
    private val mediaFavorites: MediaFavorites,
    private val crest: CrestImagePreparer,
    private val contactNames: ContactNames,
    @ApplicationContext private val context: Context,
    private val appScope: CoroutineScope,
) : ViewModel() {

    /**
     * Hilt supplies the route at creation; every other constructor dependency comes from
     * injection.
     */
    @AssistedFactory
    interface Factory { fun create(route: ChatInfoRoute): ChatInfoViewModel }

    /**
     * Fixed for the whole life of the view model; every repository and gateway call uses it.
     */
    val chatId: String = route.chatId

    // ── Собираемое ядро: каждое поле идёт ОДНИМ путём сюда. ────────────────
    private val core = MutableStateFlow(Core())

    // Счётчики медиа/избранного — из ленты (не более MEDIA_LIMIT строк) и множества id,
    // сводка — на Default.
    private val counts: Flow<Counts> = combine(
        gw.feed(chatId, limit = MEDIA_LIMIT),
        mediaFavorites.ids,
    ) { rows, ids ->
        val index = ChatInfoRules.index(rows)
        // The index is built over at most MEDIA_LIMIT feed rows. Starred is the part of that index
        // whose ids are in the favorites set, so both counts stop growing past the limit.
        Counts(index.total, ChatInfoRules.starred(index, ids).total)
    }
        .flowOn(Dispatchers.Default)

    // Единственный главный state. Локальные имена контактов влияют на заголовок и на имена участников.
    val state: StateFlow<ChatInfoUiState> = combine(
        core,
        gw.chats,
        chatList.favorites,
        gw.me,
        combine(counts, contactNames.names) { counts, names -> counts to names },
    ) { c, summaries, favSet, me, derived ->
        val (counts, names) = derived
        // A null summary means the chat is absent from the current list. That makes inChatList
        // false and mute, pin and blocked read as false.
        val summary = summaries.firstOrNull { it.id == chatId }
        // Resolved again on every emission, so a newly saved local contact name changes the title
        // without reloading anything.
        val info = resolveInfo(summary, names)
        // myRole stays null until members load, so role-dependent menu items follow the members
        // load.
        val menu = InfoMenu.of(
            info, inChatList = summary != null, myRole = c.members?.myRole, myId = me?.id,
        )
        // The label is built from the clock at recompute time. It therefore only moves forward
        // when one of the combined flows emits.
        val presenceLabel = if (info.direct) {
            ChatPresence.label(c.presence, now = Instant.ofEpochMilli(gw.nowMs()), zone = gw.zone())
        } else {
            null
        }
        // Member names are replaced by local contact names where one exists for the member id;
        // otherwise the server name stays.
        ChatInfoUiState(
            info = info,
            menu = menu,
            me = me,
            presence = presenceLabel,
            card = c.card,
            cardLoading = c.cardLoading,
            inChatList = summary != null,
            muted = summary?.muted == true,
            pinned = summary?.pinned == true,
            favorite = chatId in favSet,
            peerBlocked = summary?.peerBlocked == true,
            mediaCount = counts.media,
            starredCount = counts.starred,
            members = c.members?.let { m ->
                m.copy(
                    members = m.members.map { member ->
                        member.copy(name = names[member.id] ?: member.name)
                    },
                )
            },
            membersLoading = c.membersLoading,
            membersUnavailable = c.membersUnavailable,
            membersCountHint = summary?.membersCount ?: 0,
            common = if (c.commonKnown) {
                // Group lists are only built after loadCommon has marked them known. Before that,
                // common is null, meaning not yet known rather than empty.
                ChatInfoRules.commonGroups(c.serverCommon, summaries, c.hisChats)
            } else {
                null
            },
            exporting = c.exporting,
            avatarUploading = c.avatarUploading,
            leaveConfirming = c.leaveConfirming,
            leavingGroup = c.leavingGroup,
            leaveError = c.leaveError,
            groupLeft = c.groupLeft,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, initialState())

    // ── Сайд-эвенты: одноразовые → Channel(BUFFERED). ───────────
    private val _events = Channel<ChatInfoEvent>(Channel.BUFFERED)
    /**
     * Each event goes to one collector. trySend never suspends, and an event that does not fit in
     * the buffer is dropped.
     */
    val events: Flow<ChatInfoEvent> = _events.receiveAsFlow()

    /**
     * Called from coroutines and plain methods alike because it does not suspend.
     */
    private fun snack(text: String) {
        _events.trySend(ChatInfoEvent.Snack(text))
    }

    /**
     * Takes Any so both ChatRoute and other route types can be sent.
     */
    private fun open(route: Any) {
        _events.trySend(ChatInfoEvent.Open(route))
    }

    // Как runCatching, но отмена корутины пробрасывается дальше.
    private inline fun <T> attempt(block: () -> T): Result<T> =
        try {
            // Works like runCatching but lets CancellationException through. A cancelled screen's
            // coroutine therefore stops instead of continuing with a failure Result.
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    // ── Диалог добавления участников. null = закрыт. ──
    private val _addPeople = MutableStateFlow<AddPeopleState?>(null)
    /**
     * Read-only view for the UI; only methods of this class write _addPeople.
     */
    val addPeople: StateFlow<AddPeopleState?> = _addPeople.asStateFlow()

    // Снимок выхода из группы, взятый при открытии подтверждения; поиск людей отменяется новым запросом.
    private var leaveCapture093: ChatInfoRepository.LeaveCapture093? = null
    /**
     * Holds the single running search so a newer query or closing the dialog can cancel it.
     */
    private var peopleSearchJob: Job? = null

    /**
     * The peer and chat kind come from a one-time snapshot of the chat list at construction. Loads
     * are never restarted if the summary changes later.
     */
    init {
        val info = resolveInfo(gw.chat(chatId))
        // With no peer id (groups, or a direct chat whose peer is unknown), presence, card and
        // common groups are never loaded.
        info.peerId?.let { peer ->
            // viewModelScope, не appScope: работа живёт вместе с экраном.
            viewModelScope.launch { loadPresence(peer) }
            viewModelScope.launch { loadCard(peer) }
            viewModelScope.launch { loadCommon(peer) }
            // Runs until the view model is cleared. A presence event for this peer re-reads the
            // cached presence rather than the event payload, and a refresh event reloads common
            // groups.
            viewModelScope.launch {
                gw.socketEvents.collect { event ->
                    when {
                        ChatUpdateBus.isPresenceUpdate(event, peer) ->
                            gw.cachedPresence(peer)?.let(ChatPresence::parse)
                                ?.let { p -> core.update { it.copy(presence = p) } }
                        ChatUpdateBus.isCommonRefresh(event) -> loadCommon(peer)
                    }
                }
            }
        }
        // Members are loaded only for Group and FamilyHub kinds; other chats keep members null.
        if (InfoMenu.kindOf(info) == InfoKind.Group || InfoMenu.kindOf(info) == InfoKind.FamilyHub) {
            viewModelScope.launch { loadMembers() }
        }
    }

    /**
     * Must not read state, since it is the initial value of state itself. It therefore uses
     * gw.chat and gw.me directly, with members, role and counts empty.
     */
    private fun initialState(): ChatInfoUiState {
        val summary = gw.chat(chatId)
        val info = resolveInfo(summary)
        return ChatInfoUiState(
            info = info,
            menu = InfoMenu.of(info, inChatList = summary != null, myRole = null, myId = gw.me.value?.id),
            me = gw.me.value,
            presence = null,
            card = null,
            cardLoading = false,
            inChatList = summary != null,
            muted = summary?.muted == true,
            pinned = summary?.pinned == true,
            favorite = false,
            peerBlocked = false,
            mediaCount = null,
            starredCount = 0,
            members = null,
            membersLoading = false,
            membersUnavailable = false,
            membersCountHint = summary?.membersCount ?: 0,
            common = null,
            exporting = false,
            avatarUploading = false,
            leaveConfirming = false,
            leavingGroup = false,
            leaveError = null,
            groupLeft = false,
        )
    }

    /**
     * The names map defaults to the current contact names for the init and initialState calls,
     * while the combine passes its own emitted map.
     */
    private fun resolveInfo(
        s: ChatSummary?,
        names: Map<String, String> = contactNames.names.value,
    ): ChatInfo {
        // A peer id from the route wins over the summary. Example: route.peerId null and s.peerId
        // "u1" with names["u1"] = "Анна" gives title "Анна"; without a local name, a blank route
        // title falls back to s.title, and if that is also empty the title becomes "Переписка".
        val peerId = route.peerId ?: s?.peerId
        return ChatInfo(
            chatId = chatId,
            title = (peerId?.let { names[it] } ?: route.title.ifBlank { s?.title ?: "" })
                .ifBlank { "Переписка" },
            peerId = peerId,
            type = if (route.type == DEFAULT_TYPE) {
                // Only the default route type is replaced by the summary type. For example, a
                // route with type "direct" stays "direct" even if the summary says otherwise.
                s?.type ?: route.type
            } else {
                route.type
            },
            systemKey = route.systemKey ?: s?.systemKey,
            avatarUrl = s?.avatarUrl ?: route.avatarUrl,
            familyId = route.familyId ?: s?.familyId,
        )
    }

    // ── presence: кэш, затем шлюз. ──
    private suspend fun loadPresence(peer: String) {
        // The cached value is shown first so the label appears at once; a successful fresh fetch
        // then overwrites it.
        gw.cachedPresence(peer)?.let { cached ->
            ChatPresence.parse(cached)?.let { p -> core.update { it.copy(presence = p) } }
        }
        // A failed fetch leaves the cached presence in place; a value that does not parse is
        // ignored.
        attempt { gw.presence(peer) }.getOrNull()?.let { fresh ->
            ChatPresence.parse(fresh)?.let { p -> core.update { it.copy(presence = p) } }
        }
    }

    // ── карточка: сохранённая, затем свежая; при отказе остаётся прежняя. ──
    private suspend fun loadCard(peer: String) {
        // A read or parse failure of the saved profile counts the same as no saved profile.
        val cached = attempt {
            users.savedPublicProfile(peer)?.let(PublicCard::fromJson)
        }.getOrNull()
        // The loading flag is shown only when there is nothing cached to display.
        core.update { it.copy(card = cached, cardLoading = cached == null) }
        val fresh = attempt { PublicCard.fromJson(users.publicProfile(peer)) }.getOrNull()
        // A failed fresh fetch keeps the earlier card. Example: cached card present and network
        // error gives the cached card with loading false.
        core.update { it.copy(card = fresh ?: it.card, cardLoading = false) }
    }

    // ── общие группы: сохранённое → сервер. ──
    private suspend fun loadCommon(peer: String) {
        // Runs on every common refresh event too, so each refresh first resets the lists to the
        // saved copy and hints.
        val saved = repo.savedCommon(peer)
        // Chat ids where this peer has written. A failure yields an empty set instead of aborting
        // the load.
        val hints = attempt { repo.chatsWithSender(peer) }.getOrDefault(emptySet())
        // With no saved copy, commonKnown turns false, so the screen shows common as unknown until
        // the server answers.
        core.update { it.copy(serverCommon = saved, hisChats = hints, commonKnown = saved != null) }
        val fresh = attempt { repo.common(peer) }.getOrNull()
        // commonKnown becomes true even when the server fails, so the groups are then built from
        // the saved copy or hints alone.
        core.update { it.copy(serverCommon = fresh ?: it.serverCommon, commonKnown = true) }
    }

    /**
     * Also called after adding people, to re-read the member list.
     */
    private suspend fun loadMembers() {
        val saved = repo.savedMembers(chatId)
        // A saved list is shown immediately without the loading flag; without one, any earlier
        // list stays in place and the loading flag is set.
        core.update { it.copy(members = saved ?: it.members, membersLoading = saved == null) }
        // On failure the list is marked unavailable only when nothing is shown. Example: saved
        // list present and network error keeps the saved list with unavailable false.
        attempt { repo.members(chatId) }
            .onSuccess { fresh ->
                core.update { it.copy(members = fresh, membersLoading = false, membersUnavailable = false) }
            }
            .onFailure { core.update { it.copy(membersLoading = false, membersUnavailable = it.members == null) } }
    }

    /**
     * Opens the confirmation only when the menu allows leaving and no leave is running or done.
     */
    fun askLeaveGroup() {
        val before = state.value
        // Reads state, not core, because canLeaveGroup depends on the merged menu and role.
        if (!before.canLeaveGroup || core.value.leavingGroup || core.value.groupLeft) return
        try {
            val meId = before.me?.id ?: return
            // The snapshot is taken now and reused by confirmLeaveGroup, so the leave is tied to
            // the user who opened the dialog.
            leaveCapture093 = repo.captureLeave093(meId)
            core.update { it.copy(leaveConfirming = true, leaveError = null) }
        } catch (e: CancellationException) {
            snack("Сессия изменилась. Откройте группу заново.")
        }
    }

    /**
     * Ignored while a leave request is in flight, so the snapshot cannot be dropped mid-request.
     */
    fun dismissLeaveGroup() {
        if (!core.value.leavingGroup) {
            leaveCapture093 = null
            core.update { it.copy(leaveConfirming = false, leaveError = null) }
        }
    }

    /**
     * Needs a stored snapshot and an open confirmation. The leavingGroup flag is raised before
     * launching so a second tap returns early.
     */
    fun confirmLeaveGroup() {
        val capture = leaveCapture093 ?: return
        if (!core.value.leaveConfirming || core.value.leavingGroup || core.value.groupLeft) return
        core.update { it.copy(leavingGroup = true, leaveError = null) }
        viewModelScope.launch {
            try {
                // Выход разрешён только тому пользователю, для которого снят capture.
                if (gw.me.value?.id != capture.ownerId) {
                    throw CancellationException("stale_group_leave_owner093")
                }
                // State changes after the request run inside capture.mutate, both on success and
                // on error.
                repo.leaveGroup(chatId, capture)
                capture.mutate {
                    core.update {
                        it.copy(
                            members = null,
                            leaveConfirming = false,
                            leavingGroup = false,
                            leaveError = null,
                            groupLeft = true,
                        )
                    }
                    _events.trySend(ChatInfoEvent.GroupLeft(chatId, capture))
                }
            } catch (e: CancellationException) {
                // Closes the dialog and forgets the snapshot, then rethrows so the coroutine ends
                // as cancelled rather than failed.
                leaveCapture093 = null
                core.update { it.copy(leaveConfirming = false, leavingGroup = false, leaveError = null) }
                throw e
            } catch (e: Exception) {
                // On an ordinary failure the dialog stays open with the error text, and the
                // snapshot is kept for a retry.
                try {
                    capture.mutate {
                        core.update {
                            it.copy(leavingGroup = false, leaveError = GroupLeave093Rules.errorMessage(e))
                        }
                    }
                } catch (c: CancellationException) {
                    // A cancellation from mutate in the error path closes the dialog without
                    // rethrowing.
                    leaveCapture093 = null
                    core.update { it.copy(leaveConfirming = false, leavingGroup = false, leaveError = null) }
                }
            }
        }
    }

    /**
     * Navigates only for this chat after the leave finished and only if the current user is still
     * the snapshot owner. A cancellation from mutate skips navigation silently.
     */
    fun consumeGroupLeft(event: ChatInfoEvent.GroupLeft, navigate: () -> Unit) {
        if (event.chatId != chatId || !core.value.groupLeft) return
        try {
            event.capture.mutate { if (gw.me.value?.id == event.capture.ownerId) navigate() }
        } catch (e: CancellationException) {
        }
    }

    // ── звонок: делегирование в шлюз. ──
    fun startCall(video: Boolean) {
        // A known peer means a direct call; without one, a group call starts only when
        // canGroupCall allows it, otherwise nothing happens.
        val info = state.value.info
        if (info.peerId != null) {
            gw.startCall(chatId, info.title, video, direct = true)
        } else if (info.canGroupCall) {
            gw.startCall(chatId, info.title, video, direct = false)
        }
    }

    internal suspend fun loadCallInviteRoster(): CallInviteRoster {
        // Throws IllegalStateException when group calls are not allowed, so callers must check
        // canGroupCall first.
        check(state.value.info.canGroupCall)
        return gw.callInviteRoster(chatId, contactNames.names.value)
    }

    /**
     * Runs synchronously. A false result means the call did not start and the user is asked to
     * reopen the list; an exception shows its message or a fallback text.
     */
    internal fun startSelectedCall(video: Boolean, roster: CallInviteRoster, selected: Set<String>) {
        attempt {
            gw.callSelectedMembers(state.value.info, video, roster, selected)
        }.onSuccess { started -> if (!started) snack("Откройте список участников заново") }
            .onFailure { snack(it.message ?: "Не удалось начать групповой звонок") }
    }

    // ── переключатели: делегирование в репозитории, ошибка → Snack. ──
    fun setMuted(muted: Boolean) {
        // Mute, pin and favorite give no success message; the screen picks up the new values from
        // gw.chats and favorites.
        viewModelScope.launch {
            attempt { gw.setMuted(chatId, muted) }.onFailure { snack(ApiErrors.message(it)) }
        }
    }

    fun setPinned(pinned: Boolean) {
        viewModelScope.launch {
            attempt { gw.setPinned(chatId, pinned) }.onFailure { snack(ApiErrors.message(it)) }
        }
    }

    fun setBlocked(blocked: Boolean) {
        // Only chats with a known peer can be blocked; otherwise the call does nothing.
        val peer = state.value.info.peerId ?: return
        viewModelScope.launch {
            // return@launch skips the success snackbar after a failure.
            attempt { chatList.setBlocked(peer, blocked) }
                .onFailure { snack(commandErrorText(it)); return@launch }
            snack(if (blocked) "Заблокирован(а)" else "Разблокирован(а)")
        }
    }

    fun setFavorite(favorite: Boolean) {
        viewModelScope.launch {
            attempt { chatList.setFavorite(listOf(chatId), favorite) }.onFailure { snack(ApiErrors.message(it)) }
        }
    }

    /**
     * Allowed only for groups where the loaded role is owner or admin. With members not yet
     * loaded, the role is null and the upload is refused.
     */
    fun uploadGroupAvatar(uri: Uri) {
        // Повторный выбор до завершения текущей загрузки игнорируется.
        if (core.value.avatarUploading || state.value.menu.kind != InfoKind.Group ||
            core.value.members?.myRole !in setOf("owner", "admin")) return
        // Set before launching so a second pick made before the upload ends is ignored.
        core.update { it.copy(avatarUploading = true) }
        viewModelScope.launch {
            // Kept outside the attempt block so the prepared file can be deleted after success or
            // failure.
            var output: File? = null
            val uploaded = attempt {
                output = crest.prepare(uri)
                repo.uploadGroupAvatar(chatId, checkNotNull(output))
            }
            uploaded.onSuccess { chatList.refresh(); snack("Фото группы обновлено") }
            uploaded.onFailure { snack(ApiErrors.message(it)) }
            // Deletes the prepared file whatever the result; output stays null if prepare threw.
            output?.delete()
            core.update { it.copy(avatarUploading = false) }
        }
    }

    /**
     * A null chat id from createDirect opens nothing and shows no message.
     */
    fun openDirect(member: ChatMember) {
        viewModelScope.launch {
            attempt { gw.createDirect(member.id) }
                .onSuccess {
                    if (it != null) open(ChatRoute(it, member.name, member.id, "direct", avatarUrl = member.avatarUrl))
                }
                .onFailure { snack(ApiErrors.message(it)) }
        }
    }

    /**
     * Opens the common group directly; no request is made.
     */
    fun openGroup(g: CommonGroup) {
        open(ChatRoute(g.id, g.title, type = g.type, avatarUrl = g.avatarUrl, familyId = g.familyId))
    }

    /**
     * Offers every listed chat except system chats and this one.
     */
    fun shareTargets(): List<ChatSummary> =
        chatList.current.value.filter { !it.isSystem && it.id != chatId }

    fun shareContact(target: ChatSummary) {
        val current = state.value
        val text = ChatInfoRules.contactText(current.card, current.info.title)
        // Runs in appScope, so the send is not cancelled when this screen closes. The text is
        // taken from the card and title at tap time.
        appScope.launch {
            attempt { gw.enqueueText(target.id, text, null) }
                .onFailure { snack(ApiErrors.message(it)) }
                .onSuccess { snack("Контакт отправлен: ${target.title ?: "чат"}") }
        }
    }

    // ── экспорт ───────────────────────────────────────────────────
    fun export() {
        // The exporting flag blocks parallel exports until the current one ends, whatever its
        // result.
        if (core.value.exporting) return
        core.update { it.copy(exporting = true) }
        viewModelScope.launch {
            val cur = state.value
            // One instant is used for both the text and the file name, so they always agree.
            val now = Instant.ofEpochMilli(gw.nowMs()) // captured clock
            attempt {
                // Takes one emission of up to EXPORT_LIMIT rows. The reversed view is passed as
                // oldest first, so the feed order is treated as newest first.
                val rows = gw.feed(chatId, limit = EXPORT_LIMIT).first()
                val me = gw.me.value
                val text = ChatInfoRules.exportText(
                    title = cur.info.title,
                    oldestFirst = rows.asReversed(),
                    selfId = me?.id,
                    selfName = me?.let {
                        Names.composeFullName(it.lastName, it.firstName)
                    },
                    zone = gw.zone(),
                    now = now,
                )
                // Formatting the name and writing the file run on the IO dispatcher.
                withContext(Dispatchers.IO) {
                    val time = DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmm", Locale.ROOT)
                        .format(now.atZone(gw.zone()))
                    // Each run of characters that are not letters or digits becomes one dash, and
                    // edge dashes are trimmed. Example: "Мама и папа!" gives "Мама-и-папа", and
                    // "!!!" gives an empty name, which is replaced by "dialog".
                    val safe = cur.info.title.replace(Regex("[^\\p{L}\\p{N}]+"), "-").trim('-')
                    val dir = File(context.cacheDir, EXPORT_DIR).apply { mkdirs() }
                    // Name shape: chat-<chatId>-<yyyy-MM-dd-HHmm>-<safe title>.txt in the cache
                    // export folder.
                    File(dir, "chat-$chatId-$time-${safe.ifBlank { "dialog" }}.txt")
                        .also { it.writeText(text, Charsets.UTF_8) }
                }
            }.onSuccess { file ->
                _events.trySend(ChatInfoEvent.ShareFile(file, cur.info.title))
            }.onFailure {
                snack("Не удалось подготовить файл переписки")
            }
            // Cleared after both outcomes so another export can start.
            core.update { it.copy(exporting = false) }
        }
    }

    // ── диалог добавления участников ───────────────
    fun openAddPeople() {
        // Opening starts an empty-query search at once, with no delay.
        _addPeople.value = AddPeopleState(searching = true)
        peopleSearchJob?.cancel()
        peopleSearchJob = viewModelScope.launch { runPeopleSearch("") }
    }

    /**
     * Dialog updates use it?.copy, so a search result arriving after closing changes nothing.
     */
    fun closeAddPeople() {
        peopleSearchJob?.cancel()
        _addPeople.value = null
    }

    /**
     * Сразу кладёт новый `query` в state, а поиск откладывает на PEOPLE_SEARCH_DELAY_MS с отменой
     * прошлого; `q.trim()` уходит в `searchPeople`, фильтрация себя/участников — после загрузки.
     */
    fun onPeopleQuery(q: String) {
        // The text field updates at once even though the search waits.
        _addPeople.update { it?.copy(query = q) }
        peopleSearchJob?.cancel()
        peopleSearchJob = viewModelScope.launch {
            // Debounce: typing "ан" then "анн" within PEOPLE_SEARCH_DELAY_MS cancels the first
            // job, so only "анн" is searched.
            delay(PEOPLE_SEARCH_DELAY_MS)
            runPeopleSearch(q)
        }
    }

    private suspend fun runPeopleSearch(q: String) {
        _addPeople.update { it?.copy(searching = true, error = null) }
        val selfId = gw.me.value?.id
        // Members are a snapshot taken when the search starts; if they are not loaded, only the
        // user is filtered out.
        val members = core.value.members?.members?.map { it.id }?.toSet() ?: emptySet()
        // Rows without a string id are dropped before filtering.
        attempt { gw.searchPeople(q.trim()) }.onSuccess { rows ->
            val results = rows.mapNotNull { it.toPerson() }
                .filter { it.id != selfId && it.id !in members }
            _addPeople.update { it?.copy(searching = false, results = results) }
        }.onFailure { e ->
            _addPeople.update { it?.copy(searching = false, error = ApiErrors.message(e)) }
        }
    }

    /** Отмеченные люди хранятся по id. */
    fun togglePerson(p: PersonPick) {
        // Picks are a map keyed by id, so toggling the same id again removes it.
        _addPeople.update { st ->
            st?.copy(picked = if (p.id in st.picked) st.picked - p.id else st.picked + (p.id to p))
        }
    }

    /** «Добавить»: gw.addMembers(id, selected) → закрыть, Snack, перечитать состав. */
    fun confirmAddPeople() {
        // Needs at least one pick and no save in progress, so repeated taps send one request.
        val cur = _addPeople.value ?: return
        if (cur.picked.isEmpty() || cur.saving) return
        _addPeople.update { it?.copy(saving = true, error = null) }
        viewModelScope.launch {
            attempt { gw.addMembers(chatId, cur.picked.keys.toList()) }
                .onFailure { e -> _addPeople.update { it?.copy(saving = false, error = ApiErrors.message(e)) } }
                .onSuccess {
                    // On success the dialog closes, the snackbar shows the number of picks sent,
                    // and the member list is re-read in the same coroutine.
                    _addPeople.value = null
                    snack("Добавлено в чат: ${cur.picked.size}")
                    loadMembers()
                }
        }
    }

    // Строка поиска людей → PersonPick; локальное имя контакта важнее имени с сервера.
    private fun JsonObject.toPerson(): PersonPick? {
        // A row without a string id yields null and is dropped.
        val id = str("id") ?: return null
        val displayName = Names.composeFullName(
            str("lastName"), str("firstName"), str("middleName"), str("maidenName"),
        )
        // Name order: local contact name, then the composed full name, then login, then "Без
        // имени".
        val name = contactNames.name(id) ?: displayName.ifBlank { str("login") ?: "Без имени" }
        return PersonPick(
            id = id, name = name, login = str("login").orEmpty(),
            avatarUrl = str("avatarUrl"), firstName = str("firstName"), lastName = str("lastName"),
        )
    }

    /**
     * Only JSON string primitives are read; numbers, booleans and JSON null give null.
     */
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** Состояние фоновых загрузок и действий экрана. */
    private data class Core(
        val presence: PeerPresence? = null,
        val card: PublicCard? = null,
        val cardLoading: Boolean = false,
        val members: ChatMembers? = null,
        val membersLoading: Boolean = false,
        val membersUnavailable: Boolean = false,
        val serverCommon: List<CommonGroup>? = null,
        val hisChats: Set<String> = emptySet(),
        val commonKnown: Boolean = false,
        val exporting: Boolean = false,
        val avatarUploading: Boolean = false,
        val leaveConfirming: Boolean = false,
        val leavingGroup: Boolean = false,
        val leaveError: String? = null,
        val groupLeft: Boolean = false,
    )

    /**
     * media is nullable so the screen can tell not-yet-counted from zero.
     */
    private data class Counts(val media: Int?, val starred: Int)

    companion object {
        /**
         * A route carrying this type is treated as unspecified, and the summary type is used
         * instead.
         */
        private const val DEFAULT_TYPE = "group"
        private const val EXPORT_DIR = "chat_export"
        /**
         * Upper bound of rows read for one export file.
         */
        const val EXPORT_LIMIT = 50_000
        /**
         * Upper bound of feed rows scanned for media and starred counts.
         */
        const val MEDIA_LIMIT = 5_000
        private const val PEOPLE_SEARCH_DELAY_MS = 300L // задержка поиска людей
    }
}
