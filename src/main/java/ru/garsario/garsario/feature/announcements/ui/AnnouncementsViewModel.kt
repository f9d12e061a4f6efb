/*
 * Backs the announcements screen for the active family: it shows a cached list first, then the
 * list from the server, publishes new announcements and opens the proposals chat. Its own fields
 * live in `_data`, and `state` combines them with the user's admin flag, their family memberships
 * and the active family id. One-off texts and navigation targets go out through two buffered
 * channels. `loadJob` keeps at most one load running, and a change of active family clears the
 * list and starts a fresh load.
 */
package ru.garsario.garsario.feature.announcements.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.ActiveFamily
import ru.garsario.garsario.feature.announcements.data.Announcement
import ru.garsario.garsario.feature.announcements.data.AnnouncementsRepository
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.families.data.Membership
import ru.garsario.garsario.feature.reads.data.ReadsRepository

@HiltViewModel
class AnnouncementsViewModel @Inject constructor(
    private val repo: AnnouncementsRepository,
    private val reads: ReadsRepository,
    private val activeFamily: ActiveFamily,
    auth: AuthRepository,
    private val families: FamiliesRepository,
    private val chats: ChatListRepository,
) : ViewModel() {

    /**
     * All writes go through `update` with `copy`, so coroutines that touch different fields do not
     * lose each other's changes.
     */
    private val _data = MutableStateFlow(Data())

    /**
     * Recomputes whenever any of the four sources emits. `WhileSubscribed(5000)` keeps the
     * upstream running for 5 s after the last collector leaves. Until the first combine,
     * `publishesDirectly` is false and `items` is null.
     */
    val state: StateFlow<UiState> =
        combine(
            _data,
            auth.state.map { it.user?.isAdmin == true }.distinctUntilChanged(),
            families.mine,
            activeFamily.id,
        ) { d, isAdmin, mine, familyId ->
            UiState(
                items = d.items,
                error = d.error,
                refreshing = d.refreshing,
                publishing = d.publishing,
                publishesDirectly = publishesDirectly(isAdmin, familyId, mine),
            )
        }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState())

    /**
     * With `receiveAsFlow`, each message reaches only one collector and is not replayed.
     * `BUFFERED` lets `send` return without waiting while the buffer has room.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()
    // Переходы в чат-экран (ChatRoute) — отдельным каналом событий, как messages.
    private val _routes = Channel<Any>(Channel.BUFFERED)
    val routes: Flow<Any> = _routes.receiveAsFlow()

    private var loadJob: Job? = null

    init {
        // Launched on its own so that `load()` does not wait for it.
        viewModelScope.launch { reads.markSeen(SECTION_KEY) }
        viewModelScope.launch { families.ensureMine() } // → mine (нужно для publishesDirectly)
        load()
        // Смена активной семьи — сбрасываем список и перезагружаем под новую.
        viewModelScope.launch {
            // `drop(1)` skips the id that is current when collection starts, because `init` has
            // already loaded it. Setting `items` to null lets `load` show the new family's saved
            // list.
            activeFamily.id.drop(1).distinctUntilChanged().collect {
                _data.update { it.copy(items = null, error = null) }
                load()
            }
        }
    }

    /** Single-flight через loadJob; при pull ошибка ещё и показывается сообщением, если список уже есть. */
    fun load(pull: Boolean = false) {
        // Cancelling the earlier job stops a stale request, for example one for the previous
        // family, from overwriting newer results.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // The id is read once. A later switch starts its own load through the collector in
            // `init`.
            val familyId = activeFamily.id.value
            if (_data.value.items == null) {
                val saved = runCatching { repo.saved(familyId) }.getOrNull()
                // Failures of the cache read are ignored. The null check inside `update` keeps a
                // list that was set in the meantime.
                if (saved != null) _data.update { if (it.items == null) it.copy(items = saved) else it }
            }
            try {
                val list = repo.list(familyId)
                _data.update { it.copy(items = list, error = null, refreshing = false) }
            } catch (e: CancellationException) {
                // Rethrown so that a job cancelled by the next `load` ends without writing an
                // error.
                throw e
            } catch (e: Exception) {
                // Existing items stay visible next to the error, and `refreshing` is cleared on
                // both paths.
                _data.update { it.copy(error = e, refreshing = false) }
                // The toast is sent only for a pull when a list is already shown. Otherwise the
                // error exists only in state.
                if (pull && _data.value.items != null) _messages.send(announcementsErrorText(e))
            }
        }
    }

    fun refresh() {
        // Set before the load so the indicator appears at once. `load` resets it when the request
        // finishes.
        _data.update { it.copy(refreshing = true) }
        load(pull = true)
    }

    fun publish(text: String) {
        val value = text.trim()
        // Input such as "  " trims to "" and sends nothing.
        if (value.isEmpty()) return
        // Re-entrancy guard.
        if (_data.value.publishing) return
        // The flag is set before the launch, so a second call made right away returns early.
        _data.update { it.copy(publishing = true) }
        viewModelScope.launch {
            try {
                val notice = repo.create(value, activeFamily.id.value)
                // An unapproved notice only triggers the pending text. The list reloads in both
                // cases.
                if (!notice.approved) {
                    _messages.send("Объявление отправлено модератору — его увидят все, когда он одобрит")
                }
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _messages.send(announcementsErrorText(e))
            } finally {
                // Runs on success, failure and cancellation, so publishing is unblocked again.
                _data.update { it.copy(publishing = false) }
            }
        }
    }

    /**
     * Открывает чат предложений объявлений; если его нет в списке чатов —
     * обновляет список и ищет снова.
     */
    fun openProposals() {
        viewModelScope.launch {
            // The first search uses the current chat list. Only on a miss is the list refreshed
            // and searched once more.
            val proposalsChat = findProposalsChat() ?: run {
                // Чата может не быть в кэше → подтянуть лист и искать снова.
                chats.refresh()
                findProposalsChat()
            }
            if (proposalsChat == null) {
                _messages.send("Не удалось открыть предложения. Проверьте интернет и попробуйте ещё раз")
                return@launch
            }
            _routes.send(
                ChatRoute(
                    chatId = proposalsChat,
                    title = "Предложить объявление",
                    systemKey = "announcements",
                ),
            )
        }
    }

    /**
     * `first()` takes the flow's current emission and returns the id of the first chat whose
     * `systemKey` is "announcements".
     */
    private suspend fun findProposalsChat(): String? =
        chats.chats.first().firstOrNull { it.systemKey == "announcements" }?.id

    /**
     * `publishesDirectly` is absent here because `state` derives it.
     */
    private data class Data(
        val items: List<Announcement>? = null,
        val error: Throwable? = null,
        val refreshing: Boolean = false,
        val publishing: Boolean = false,
    )

    data class UiState(
        val items: List<Announcement>? = null,
        val error: Throwable? = null,
        val refreshing: Boolean = false,
        val publishing: Boolean = false,
        val publishesDirectly: Boolean = false,
    )

    companion object {
        const val PENDING_TEXT = "Объявление отправлено модератору — его увидят все, когда он одобрит"
        const val SECTION_KEY = "announcements"

        /** Админ, отсутствие семьи или одобренный модератор выбранной семьи публикуют без модерации. */
        fun publishesDirectly(isAdmin: Boolean, familyId: String?, mine: List<Membership>?): Boolean {
            // With isAdmin=false and familyId="f1", a null `mine` gives false. It gives true only
            // for a membership of "f1" that is both moderator and approved. A moderator entry that
            // is not yet approved gives false.
            if (isAdmin || familyId == null) return true
            return (mine ?: emptyList()).any { it.family.id == familyId && it.isModerator && it.isApproved }
        }
    }
}
