/*
 * Drives the call screen: it merges the call engine's state with profiles that load later into
 * `call`, keeps screen-only state in `ui`, and sends one-shot navigation events through `events`.
 * Every engine state passes through onState. It requests unknown profiles, updates the network
 * banner, shows engine errors once, opens the invite picker and closes the screen when the call
 * ends. The screen calls requiredPermissions and then start(granted), and most user actions reach
 * the engine only while it is in this route's room. closeSent is the shared latch: once close or
 * openChat sets it, further close, leave and start calls do nothing, and the rest of onState is
 * skipped.
 */
package ru.garsario.garsario.feature.calls.screen

import android.Manifest
import android.content.Intent
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.EglBase
import ru.garsario.garsario.app.nav.CallRoute
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.calls.effects.CallEffectSelection129
import ru.garsario.garsario.core.calls.effects.CallEffectStatus129
import ru.garsario.garsario.core.calls.effects.CallEffects129
import ru.garsario.garsario.core.calls.engine.CallAudioDevice
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.calls.engine.CallPhase
import ru.garsario.garsario.core.calls.engine.InvitedPeer
import ru.garsario.garsario.core.calls.mic.MicState
import ru.garsario.garsario.core.calls.mic.MicWatch
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.CancellationException

/**
 * ViewModel экрана звонка.
 */
@HiltViewModel(assistedFactory = CallScreenViewModel.Factory::class)
class CallScreenViewModel @AssistedInject constructor(
    @Assisted private val route: CallRoute,
    private val savedState: SavedStateHandle,
    private val engine: CallEngine,
    private val presence: CallScreenPresence,
    private val notices: CallNotices,
    micWatch: MicWatch,
    private val people: CallPeopleSource,
    private val effects: CallEffects129,
) : ViewModel() {

    /**
     * Hilt uses this assisted factory to pass the navigation route into the constructor, next to
     * the injected dependencies.
     */
    @AssistedFactory
    interface Factory {
        fun create(route: CallRoute): CallScreenViewModel
    }

    /**
     * Profiles keyed by user id. Because `call` combines this map with the engine state, each
     * profile that arrives makes `call` emit again.
     */
    private val _people = MutableStateFlow<Map<String, CallPerson>>(emptyMap())
    /**
     * Holds the user ids whose profile load has started. ask adds to it first, so each id is
     * requested at most once per ViewModel. showPeerNotice uses it to tell a profile that is still
     * loading from one that was never requested.
     */
    private val asked = HashSet<String>()

    /**
     * Shared eagerly, so a value exists at once. The initial value is the raw engine state without
     * withPeople; after that, every engine or profile change runs withPeople again.
     */
    val call: StateFlow<CallEngineState> = combine(engine.state, _people) { s, people ->
        withPeople(s, people)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, engine.state.value)

    /** Состояние микрофона (MicWatch). */
    val mic: StateFlow<MicState> = micWatch.state
    /**
     * Passed straight through from the effects component; the screen changes them only through the
     * select, pin and clear methods below.
     */
    val effectSelection: StateFlow<CallEffectSelection129> = effects.selection
    val effectStatus: StateFlow<CallEffectStatus129> = effects.status
    val pinnedBackgroundId: StateFlow<String> = effects.pinnedBackgroundId

    /**
     * A getter, so each read asks the engine again and sees a context created after this
     * ViewModel.
     */
    val eglContext: EglBase.Context? get() = engine.eglContext

    /**
     * The user's own avatar and id are read once, when the ViewModel is built.
     */
    private val _ui = MutableStateFlow(
        CallScreenUi(myAvatarUrl = people.myAvatarUrl(), myUserId = people.myUserId()),
    )
    val ui: StateFlow<CallScreenUi> = _ui.asStateFlow()

    /**
     * receiveAsFlow hands each event to a single collector. Events sent while nobody collects wait
     * in the buffer, and trySend never suspends the caller.
     */
    private val _events = Channel<CallScreenEvent>(Channel.BUFFERED)
    val events: Flow<CallScreenEvent> = _events.receiveAsFlow()

    /** Переживает пересоздание процесса: повторный join() при возврате на экран не делаем. */
    private var started = savedState.get<Boolean>(KEY_STARTED) == true

    /** Экран выбора собеседников уже открывался. */
    private var pickShown = false

    /**
     * True only between askWhomToCall and onInviteClosed. While it is set, onState does not arm
     * the ring timeout.
     */
    private var picking = false

    /**
     * Set once by close or openChat and never reset.
     */
    private var closeSent = false

    /** Уже показанная ошибка движка — не дублировать на каждый state. */
    private var shownError: String? = null

    /** join() вызван (или экран подцепился к идущему звонку). */
    private var joinCalled = false
    /**
     * While false, an engine error equal to staleError counts as left over from an earlier
     * attempt: it is neither shown nor allowed to close the screen. It turns true in four cases:
     * the room becomes ours, the engine reports no error, ERROR_TRUST_MS passes after join, or the
     * screen attaches to a running call.
     */
    private var errorsTrusted = false

    /** Были в нашей комнате хоть раз — её потеря означает конец звонка. */
    private var wasActive = false

    /** presence.closed() уже вызван. */
    private var presenceClosed = false

    /** Флаг «нет сигнала» по последнему состоянию движка. */
    private var netTrouble = false
    /**
     * Compares each engine state with the previous one and yields join and leave changes. It is
     * fed only after joinCalled and before closeSent.
     */
    private val presenceTracker = PeerPresence()
    /**
     * Holds one delayed leave notice per user. A rejoin within LEAVE_GRACE_MS cancels the job, so
     * a short drop shows neither a leave notice nor a join notice.
     */
    private val pendingLeaves = HashMap<String, Job>()

    /** Собеседники, ушедшие во время переподключения: их возвращение без плашки. */
    private val quietlyGone = HashSet<String>()

    /** Таймер скрытия плашки «соединение восстановлено». */
    private var restoredHide: kotlinx.coroutines.Job? = null

    /**
     * Set by start. The first state in our room with no talk and no open picker then arms the ring
     * timeout. Talk starting or the picker opening clears it.
     */
    private var ringArmPending = false
    /**
     * Cancelled when talk starts, when the picker opens, and on leave, close and openChat.
     */
    private var ringTimeout: kotlinx.coroutines.Job? = null

    /**
     * Null until people.room answers, and stays null if it returns nothing. Its peerId decides
     * when put refreshes the direct-call avatar.
     */
    private var room: CallRoomInfo? = null

    /** Таймер скрытия плашки о приходе/уходе собеседника. */
    private var noticeHide: Job? = null
    /**
     * Each notice gets a new id from this counter, so a hide timer clears only the notice it was
     * started for.
     */
    private var noticeSeq = 0L

    /**
     * A restored screen, where started comes from saved state, either attaches again to a running
     * call in this room or closes at once; it never calls join a second time.
     */
    init {
        presence.opened()
        if (started) {
            if (inOurRoom(engine.state.value)) {
                joinCalled = true
                errorsTrusted = true
            } else {
                close()
            }
        }
        // Collects for the whole life of the ViewModel. Until joinCalled is set, onState only
        // loads profiles, updates the banner and drops the ring timeout.
        viewModelScope.launch {
            engine.state.collect { s ->
                onState(s)
            }
        }
        viewModelScope.launch {
            // When the room is unknown, the direct name and avatar fields keep their defaults.
            val info = people.room(route.roomId) ?: return@launch
            room = info
            syncDirectAvatar(info)
            info.peerId?.let { ask(it) }
        }
    }

    /**
     * Подгружает данные человека: сначала из кэша, затем с сервера. Если сервер
     * ничего не вернул, остаётся уже известное значение.
     */
    private fun ask(userId: String) {
        // add returns false for an id already present, so repeated states never start a second
        // request.
        if (!asked.add(userId)) return
        viewModelScope.launch {
            // The cached profile is published first so the UI can draw at once, and the fetched
            // one replaces it. If the fetch returns null, the stored value is kept. An unknown
            // user gets an empty CallPerson, which still counts as loaded for the wait in
            // showPeerNotice.
            people.cached(userId)?.let { put(userId, it) }
            put(userId, people.fetch(userId) ?: _people.value[userId] ?: CallPerson())
        }
    }

    private fun put(userId: String, p: CallPerson) {
        _people.update { it + (userId to p) }
        // A profile for the room's peer can change the direct avatar and name, so they are
        // recomputed from the room info.
        if (userId == room?.peerId) room?.let { syncDirectAvatar(it) }
        _ui.update { ui ->
            val n = ui.peerNotice
            // Only a visible notice about this same user is updated. Its avatar goes through
            // avatarOf with the new profile, and its female flag keeps its own value if set,
            // otherwise takes the profile's.
            if (n == null || n.userId != userId) ui
            else ui.copy(peerNotice = n.copy(avatarUrl = avatarOf(n.avatarUrl, p), female = n.female ?: p.female))
        }
    }

    private fun syncDirectAvatar(info: CallRoomInfo) {
        val avatar = avatarOf(info.avatarUrl, info.peerId?.let { _people.value[it] })
        val name = info.peerId?.let { _people.value[it]?.name }
        // Returns the same instance when all three fields already match, so no copy is made.
        _ui.update { ui ->
            if (ui.directAvatarUrl == avatar && ui.directName == name && ui.directUserId == info.peerId) ui
            else ui.copy(directAvatarUrl = avatar, directName = name, directUserId = info.peerId)
        }
    }

    /** Нужно ли ещё запускать звонок (start ещё не вызывался и экран не закрыт). */
    val needsStart: Boolean get() = !started && !closeSent

    /** Разрешения для входа в звонок: микрофон всегда, камера — для видео. */
    fun requiredPermissions(): List<String> = if (route.attachOnly || inOurRoom(engine.state.value)) emptyList()
    else buildList {
        // Example: a video call not yet in our room needs RECORD_AUDIO and CAMERA; an audio call
        // needs RECORD_AUDIO only; attaching, or already being in the room, needs none.
        add(Manifest.permission.RECORD_AUDIO)
        if (route.video) add(Manifest.permission.CAMERA)
    }

    /**
     * Входим в звонок. Вызывается экраном после запроса разрешений с их итогом;
     * без разрешений — показываем пояснение и закрываемся.
     */
    fun start(granted: Boolean) {
        // Runs at most once, because started is also written to saved state and survives process
        // recreation.
        if (started || closeSent) return
        started = true
        savedState[KEY_STARTED] = true
        // A denial still leaves started true, so the screen never retries the join.
        if (!granted) {
            notices.show("Нет доступа к микрофону/камере. Разрешите в настройках и позвоните снова.")
            close()
            return
        }
        val now = engine.state.value
        // Attaching does not call join. onState is run at once on the current state, and the
        // screen closes when the engine is not in this room.
        if (route.attachOnly) {
            // Подцепляемся к уже идущему звонку; не в нём — закрываемся.
            joinCalled = true
            errorsTrusted = true
            onState(now)
            if (!inOurRoom(now)) close()
        } else {
            // Ошибка, оставшаяся от прошлой попытки, не должна сразу закрыть экран.
            staleError = if (inOurRoom(now)) null else now.lastError
            engine.join(route.roomId, route.video, route.title, !route.incoming, route.direct)
            joinCalled = true
            ringArmPending = true
            // For ERROR_TRUST_MS (2 s) after join, an error equal to the one before join is
            // ignored. The delayed block then trusts errors and runs onState again, so an error
            // that lasted is now shown and can close the screen.
            viewModelScope.launch {
                kotlinx.coroutines.delay(ERROR_TRUST_MS)
                errorsTrusted = true
                onState(engine.state.value)
            }
            // Handles the current state at once instead of waiting for the next emission.
            onState(engine.state.value)
        }
    }

    /** Ошибка движка на момент join(), если мы ещё не были в этой комнате. */
    private var staleError: String? = null

    private fun onState(s: CallEngineState) {
        // peopleToAsk receives asked as well, and ask checks it again, so no id is requested
        // twice.
        for (id in peopleToAsk(s, asked)) ask(id)
        syncNetBanner(s)
        // Разговор начался — таймаут ожидания ответа больше не нужен.
        if (s.talkStartedAt != null) {
            ringTimeout?.cancel(); ringTimeout = null
            ringArmPending = false
        }
        // Profile loading, the network banner and ring-timeout cleanup run on every state;
        // everything below needs a join or attach and an open screen.
        if (!joinCalled || closeSent) return
        syncPeerNotices(s)
        val mine = inOurRoom(s)
        if (mine || s.lastError == null) errorsTrusted = true
        val lastError = s.lastError
        // Example: staleError is "X" and the engine still reports "X" within 2 s, so it is not our
        // own error. A different error "Y" counts at once.
        val ownError = lastError != null && (errorsTrusted || lastError != staleError)
        // Clearing shownError when the error goes away lets the same text be shown again if it
        // comes back later.
        if (lastError == null) {
            shownError = null
        } else if (ownError && lastError != shownError) {
            shownError = lastError
            notices.show(lastError)
        }
        // wasActive records that our room was reached. After that, any inactive state closes the
        // screen; before it, an inactive state closes the screen only on our own error.
        if (mine) {
            wasActive = true
            if (ringArmPending && s.talkStartedAt == null && !picking) {
                ringArmPending = false
                armRingTimeout()
            }
        }
        // Звонок закончился или не начался из-за своей ошибки — закрываем экран.
        if (!s.active) if (wasActive || ownError) close()
        // The picker opens at most once per ViewModel, and only while the call is active.
        if (s.pickPeers && !pickShown && s.active) {
            pickShown = true
            askWhomToCall()
        }
    }

    /** Открываем выбор собеседников для приглашения. */
    private fun askWhomToCall() {
        // The engine is told the picker is open, and any armed or pending ring timer is dropped so
        // the wait does not run while the user chooses.
        picking = true
        engine.setPickingPeers(true)
        ringTimeout?.cancel()
        ringTimeout = null
        ringArmPending = false
        _events.trySend(CallScreenEvent.OpenInvite(currentRoomId()))
    }

    /**
     * Экран приглашения закрылся. Никого не позвали и в звонке никого нет — уходим,
     * иначе взводим таймаут ожидания ответа.
     */
    fun onInviteClosed(invited: Boolean) {
        // invite() also sends OpenInvite without setting picking, so closing that picker does
        // nothing here.
        if (!picking) return
        picking = false
        engine.setPickingPeers(false)
        engine.pickPeersShown()
        val s = engine.state.value
        if (closeSent || !s.active) return
        // When nobody was invited and nobody is in the call, leave hangs up.
        if (invited || s.peers.isNotEmpty()) { armRingTimeout(); return }
        leave()
    }

    /**
     * Плашка «соединение восстановлено»: при проблемах со связью прячется, после
     * восстановления во время разговора показывается на [RESTORED_MS].
     */
    private fun syncNetBanner(s: CallEngineState) {
        // Acts only when the trouble flag changes. Trouble hides the banner. Recovery during talk
        // shows it for RESTORED_MS (3 s); recovery before talk leaves it hidden.
        val trouble = netTrouble(s)
        if (trouble == netTrouble) return
        netTrouble = trouble
        if (trouble) {
            restoredHide?.cancel(); restoredHide = null
            _ui.update { it.copy(showRestored = false) }
        } else if (s.talkStartedAt != null) {
            _ui.update { it.copy(showRestored = true) }
            restoredHide?.cancel()
            // The previous hide timer is cancelled first, so a second recovery gets a full 3 s.
            restoredHide = viewModelScope.launch {
                kotlinx.coroutines.delay(RESTORED_MS)
                _ui.update { it.copy(showRestored = false) }
            }
        }
    }

    /**
     * Свернуть экран: звонок продолжается. Если разговор ещё не начался и в звонке
     * никого нет — выходим из звонка.
     */
    fun minimize() {
        if (closeSent) return
        // With no talk and no peers there is nothing to keep, so the call is hung up. Otherwise
        // presence is marked closed before Close is sent, and the engine call goes on.
        if (engine.state.value.let { it.talkStartedAt == null && it.peers.isEmpty() }) {
            leave()
        } else {
            markClosed()
            close()
        }
    }

    /** Положить трубку. Не в нашей комнате — только закрываем экран. */
    fun leave() {
        if (closeSent) return
        val s = engine.state.value
        // When the engine is not in this room, the screen only closes and no hang-up is sent.
        if (!inOurRoom(s)) {
            close()
            return
        }
        ringTimeout?.cancel()
        engine.leave()
        close()
    }

    /**
     * Sends Close at most once; later calls return at the guard.
     */
    private fun close() {
        if (closeSent) return
        closeSent = true
        ringTimeout?.cancel()
        _events.trySend(CallScreenEvent.Close)
    }

    /**
     * presence.closed runs at most once, whether it comes from minimize, openChat or onCleared.
     */
    private fun markClosed() {
        if (presenceClosed) return
        presenceClosed = true
        presence.closed()
    }

    /**
     * Also removes the notice clearance this ViewModel registered.
     */
    override fun onCleared() {
        markClosed()
        notices.setClearance(this, null)
    }

    fun setNoticeClearance(value: Dp) = notices.setClearance(this, value)

    // --- Плашки о приходе/уходе собеседников ---

    private fun syncPeerNotices(s: CallEngineState) {
        // Joins show at once unless they cancel a pending leave or follow a quiet leave. Leaves
        // are delayed by LEAVE_GRACE_MS.
        for (c in presenceTracker.update(s, isDirectView(s, route.direct))) {
            val id = c.peer.userId
            if (c.joined) {
                // A rejoin within the grace period cancels the leave notice and shows no join
                // notice either.
                val pending = pendingLeaves.remove(id)
                if (pending != null) {
                    pending.cancel()
                    continue
                }
                // A peer who left during reconnection returns without a notice.
                if (quietlyGone.remove(id)) continue
            } else {
                // Replaces an earlier pending leave for the same id.
                pendingLeaves.remove(id)?.cancel()
                // Example: a peer drops at t=0. At 4 s the notice is shown only if the call is
                // active, the screen is open, the peer is still absent and the engine is not
                // reconnecting.
                pendingLeaves[id] = viewModelScope.launch {
                    kotlinx.coroutines.delay(LEAVE_GRACE_MS)
                    pendingLeaves.remove(id)
                    val cur = engine.state.value
                    if (!cur.active || closeSent) return@launch
                    if (cur.peers.any { it.userId == id }) return@launch
                    // Во время переподключения уход не показываем.
                    if (cur.phase == CallPhase.Recovering || cur.phase == CallPhase.NetLost) {
                        quietlyGone.add(id)
                        return@launch
                    }
                    showPeerNotice(c)
                }
                continue
            }
            showPeerNotice(c)
        }
    }

    /**
     * Если данные человека уже запрошены, но ещё не пришли, ждём их до
     * [PERSON_WAIT_MS], затем показываем плашку с тем, что есть.
     */
    private fun showPeerNotice(c: PeerChange) {
        val id = c.peer.userId
        // Waits only when the profile was requested but not stored yet. Ids that were never
        // requested are shown at once with what the change itself carries.
        if (id !in _people.value && id in asked) {
            viewModelScope.launch {
                // On timeout the result is null and is ignored, so the notice is shown after 1.5 s
                // with whatever is known.
                withTimeoutOrNull(PERSON_WAIT_MS) { _people.first { id in it } }
                if (!closeSent) showPeerNoticeNow(c)
            }
            return
        }
        showPeerNoticeNow(c)
    }

    private fun showPeerNoticeNow(c: PeerChange) {
        val person = _people.value[c.peer.userId]
        // A missing or blank name becomes "Участник".
        val notice = PeerNotice(
            ++noticeSeq,
            c.peer.userId,
            c.peer.name?.trim()?.takeIf { it.isNotEmpty() } ?: "Участник",
            avatarOf(c.peer.avatarUrl, person),
            c.joined,
            person?.female,
        )
        _ui.update { it.copy(peerNotice = notice) }
        noticeHide?.cancel()
        // Replaces the previous hide timer. Each notice is cleared after PEER_NOTICE_MS (3 s)
        // unless a newer one replaced it.
        noticeHide = viewModelScope.launch {
            kotlinx.coroutines.delay(PEER_NOTICE_MS)
            // Скрываем только свою плашку, а не показанную позже.
            _ui.update { if (it.peerNotice?.id == notice.id) it.copy(peerNotice = null) else it }
        }
    }

    fun dismissPeerNotice() {
        noticeHide?.cancel()
        _ui.update { it.copy(peerNotice = null) }
    }

    fun setMoreOpen(open: Boolean) = _ui.update { it.copy(moreOpen = open) }

    /** Панель эффектов закрывает остальные панели. */
    fun openEffects() = _ui.update {
        // Closes the more menu, the audio sheet and its notice, the diagram and the participant
        // card, so only the effects panel stays open.
        it.copy(effectsOpen = true, moreOpen = false, audioSheet = false, audioNotice = null,
            diagramOpen = false, participantId = null)
    }

    fun closeEffects() = _ui.update { it.copy(effectsOpen = false) }
    /**
     * These pass straight to the effects component and change no ui state here.
     */
    fun selectBackground(id: String) = effects.selectBackground(id)
    fun selectMask(id: String) = effects.selectMask(id)
    fun clearEffects() = effects.clear()
    fun pinBackground() = effects.pinCurrentBackground()
    fun unpinBackground() = effects.unpinBackground()

    fun openParticipant(id: String) = _ui.update { it.copy(participantId = id) }
    fun closeParticipant() = _ui.update { it.copy(participantId = null) }
    /**
     * Works only in our room; the participant card is closed before the engine call.
     */
    fun muteParticipant(id: String) {
        if (!inOurRoom(engine.state.value)) return
        closeParticipant()
        engine.muteParticipant(id)
    }
    fun kickParticipant(id: String) {
        if (!inOurRoom(engine.state.value)) return
        closeParticipant()
        engine.kickParticipant(id)
    }

    /**
     * Переход из звонка в чат: звонок не завершаем. Только если разговор уже идёт
     * или в звонке есть собеседники.
     */
    fun openChat(chat: ChatRoute) {
        if (closeSent) return
        // A live call has talk started or at least one peer. Otherwise leaving for the chat is
        // refused without any event.
        val live = engine.state.value.let { it.talkStartedAt != null || it.peers.isNotEmpty() }
        if (!live) return

        // Unlike close, this sends OpenChat instead of Close and does not hang up; closeSent is
        // set here, so later close calls send nothing.
        markClosed()
        closeSent = true
        ringTimeout?.cancel()
        _events.trySend(CallScreenEvent.OpenChat(chat))
    }

    fun alreadyInCall() = notices.show("Вы уже разговариваете — сначала завершите этот звонок")

    fun chatFailed(reason: String) {
        notices.show(reason)
    }

    fun focus(id: String) = _ui.update { it.copy(focusedId = id) }

    fun unfocus() = _ui.update { it.copy(focusedId = null) }

    fun toggleDiagram() = _ui.update { it.copy(diagramOpen = !it.diagramOpen) }

    fun closeDiagram() = _ui.update { it.copy(diagramOpen = false) }

    fun invite() {
        if (!inOurRoom(engine.state.value)) return
        // freeSlots decides; zero or fewer shows a notice instead of opening the picker.
        if (freeSlots(engine.state.value) <= 0) {
            notices.show("В звонке уже максимум участников")
            return
        }
        _events.trySend(CallScreenEvent.OpenInvite(currentRoomId()))
    }

    /** Позвать собеседника ещё раз. */
    fun reinvite(p: InvitedPeer) {
        if (!inOurRoom(engine.state.value)) return
        engine.invite(listOf(p.id))
        // Marks the peer as invited again with a new InvitedPeer built from the same id, name and
        // avatar.
        engine.markInvited(
            listOf(InvitedPeer(p.id, p.name, p.avatarUrl)),
        )
        notices.show(CallTexts.reinvited(p.name))
    }

    fun toggleMute() {
        if (inOurRoom(engine.state.value)) engine.toggleMute()
    }
    fun switchCamera() {
        if (inOurRoom(engine.state.value)) engine.switchCamera()
    }
    fun enableVideo() {
        if (inOurRoom(engine.state.value)) engine.enableVideo()
    }
    fun toggleCamera() {
        if (inOurRoom(engine.state.value)) engine.toggleCamera()
    }

    /** Демонстрация экрана — только для звонка в указанной комнате. */
    fun startScreenSharing(consent: Intent, roomId: String) {
        // The engine room id must equal the given one exactly, so a null room id does not match,
        // unlike inOurRoom.
        if (engine.state.value.roomId == roomId) engine.startScreenSharing(consent)
    }

    fun stopScreenSharing() {
        // Has no room check, unlike the other call controls.
        engine.stopScreenSharing()
    }

    /** Удержание звонка — только когда разговор уже начался. */
    fun toggleHold() {
        val s = engine.state.value
        if (!inOurRoom(s)) return
        // Hold toggles only after talk has started; the new value is the opposite of the engine's
        // current onHold.
        if (s.talkStartedAt == null) return
        val wantOn = !s.onHold
        engine.setHold(wantOn)
    }

    fun acceptWaiting() {
        if (inOurRoom(engine.state.value)) engine.acceptWaiting()
    }

    fun addWaiting() {
        if (inOurRoom(engine.state.value)) engine.addWaitingToCurrent()
    }

    fun swapHeld() {
        if (inOurRoom(engine.state.value)) engine.swapHeldCall()
    }

    fun declineWaiting() {
        if (inOurRoom(engine.state.value)) engine.declineWaiting()
    }

    /** Тап по кнопке звука: выбор устройства, если он нужен, иначе переключение по кругу. */
    fun onSoundTap() {
        if (!inOurRoom(engine.state.value)) return
        // Opens the device list when the engine says a choice is needed, otherwise moves to the
        // next route.
        if (engine.state.value.needAudioDevicePicker) openAudioPicker() else engine.cycleAudioRoute()
    }

    /** Открыть список устройств звука, дождавшись его не дольше [AUDIO_LIST_WAIT_MS]. */
    fun openAudioPicker() {
        // Refreshes the list and, if it is empty, waits up to AUDIO_LIST_WAIT_MS (700 ms) for it.
        // On timeout a notice is shown and the sheet stays closed.
        viewModelScope.launch {
            engine.refreshAudioDevices()
            if (engine.state.value.audioDevices.isEmpty()) {
                withTimeoutOrNull(AUDIO_LIST_WAIT_MS) {
                    engine.state.first { it.audioDevices.isNotEmpty() }
                } ?: run {
                    notices.show("Не удалось получить список устройств звука")
                    return@launch
                }
            }
            _ui.update { it.copy(audioSheet = true, audioNotice = null) }
        }
    }

    fun closeAudioPicker() = _ui.update {
        it.copy(audioSheet = false, audioNotice = null)
    }

    fun chooseAudioDevice(d: CallAudioDevice) {
        viewModelScope.launch {
            if (!inOurRoom(engine.state.value)) return@launch
            // Cancellation is rethrown so a cancelled scope is not reported as a failed switch;
            // any other exception counts as false.
            val switched = try {
                engine.selectAudioDevice(d.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            // Success closes the sheet; failure keeps it open and shows the error text inside it.
            if (switched) closeAudioPicker() else _ui.update {
                it.copy(audioNotice = CallTexts.switchFailed(d))
            }
        }
    }

    /** Движок в звонке и это наша комната (или комната ещё не известна). */
    private fun inOurRoom(s: CallEngineState) = s.active && (s.roomId == null || s.roomId == route.roomId)

    /**
     * Falls back to the route's room while the engine has no room id.
     */
    private fun currentRoomId(): String = engine.state.value.roomId ?: route.roomId

    private fun armRingTimeout() {
        // Таймаут ожидания ответа экран сам не ведёт.
        if (!SCREEN_OWN_TIMEOUT) return
        ringTimeout?.cancel()
        // After 45 s for an incoming call or 60 s for an outgoing one, the timer hangs up unless
        // the screen closed, the call ended or talk started. "Не отвечает" is shown only when we
        // started the call, the server acknowledged it and no peer joined.
        ringTimeout = viewModelScope.launch {
            val timeoutMs = if (route.incoming) INCOMING_WAIT_MS else OUTGOING_WAIT_MS
            kotlinx.coroutines.delay(timeoutMs)
            val s = engine.state.value
            if (closeSent || !s.active || s.talkStartedAt != null) return@launch
            if (s.initiator && s.serverAcked && s.peers.isEmpty()) {
                notices.show("Не отвечает")
            }
            leave()
        }
    }

    /**
     * All durations are in milliseconds.
     */
    companion object {
        const val AUDIO_LIST_WAIT_MS = 700L
        const val ERROR_TRUST_MS = 2000L
        const val INCOMING_WAIT_MS = 45000L
        /**
         * Key under which started is kept in SavedStateHandle.
         */
        const val KEY_STARTED = "call_screen_started"
        const val LEAVE_GRACE_MS = 4000L
        const val OUTGOING_WAIT_MS = 60000L
        const val PEER_NOTICE_MS = 3000L
        const val PERSON_WAIT_MS = 1500L
        const val RESTORED_MS = 3000L
        const val SCREEN_OWN_TIMEOUT = false
    }
}
