package ru.garsario.garsario.feature.events.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.ActiveFamily
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.events.common.SectionLoad
import ru.garsario.garsario.feature.events.common.SectionProposals
import ru.garsario.garsario.feature.events.common.humanError
import ru.garsario.garsario.feature.events.data.EventsRepository
import ru.garsario.garsario.feature.events.data.FamilyEvent
import ru.garsario.garsario.feature.events.data.Rsvp
import ru.garsario.garsario.feature.reads.data.ReadsRepository

/**
 * ViewModel календаря событий: «cache-first + loader + подписка на change-сигнал», плюс:
 *  - admin-only удаление события (роль берётся из [AuthRepository]);
 *  - RSVP-голосование с per-item busy-сетом (одно нажатие за раз на событие — защита от
 *    двойного тапа, пока запрос в полёте);
 *  - архивирование события;
 *  - proposals → ChatRoute + mark-seen.
 */
@HiltViewModel
class EventsViewModel @Inject constructor(
    private val repo: EventsRepository,
    private val reads: ReadsRepository,
    private val proposals: SectionProposals,
    auth: AuthRepository,
    activeFamily: ActiveFamily,
) : ViewModel() {

    /** Id текущей семьи, снимается один раз при создании ViewModel. */
    val familyId: String? = activeFamily.id.value

    /** Снимок экрана: список событий + состояние загрузки + роль + занятые RSVP.
     *
     * [rsvpBusy] — id событий, по которым сейчас идёт запрос RSVP: пока id в сете, кнопка на
     * карточке заблокирована.
     */
    data class UiState(
        val events: List<FamilyEvent>? = null,
        val load: SectionLoad.State = SectionLoad.State(),
        /** Глобальная роль из [AuthRepository]: показывать admin-only «Удалить». */
        val isAdmin: Boolean = false,
        /** Пока id в сете — на этом событии идёт запрос RSVP. */
        val rsvpBusy: Set<String> = emptySet(),
    )

    /**
     * Each message goes to one collector once; send suspends only when the buffer is full.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    /** Переход к [ChatRoute] (proposals) через [SectionProposals]. */
    private val _navigation = Channel<Any>(Channel.BUFFERED)
    val navigation: Flow<Any> = _navigation.receiveAsFlow()

    private val loader = SectionLoad(
        scope = viewModelScope,
        hasData = { repo.cached(familyId) != null },
        onPullError = { _messages.send(it) },
        fetch = { repo.refresh(familyId) },
        restore = { repo.restore(familyId) },
    )

    private val rsvpBusy = MutableStateFlow<Set<String>>(emptySet())

    /** Роль пользователя — для admin-only «Удалить». */
    private val isAdmin = auth.state.map { it.user?.isAdmin == true }.distinctUntilChanged()

    /**
     * Must stay below loader, isAdmin and rsvpBusy: properties initialise top to bottom, and this
     * combine reads all of them.
     */
    val state: StateFlow<UiState> = combine(
        repo.observe(familyId),
        loader.state,
        isAdmin,
        rsvpBusy,
    ) { events, load, admin, busy -> UiState(events, load, admin, busy) }
        .stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            UiState(events = repo.cached(familyId), load = loader.state.value, isAdmin = auth.state.value.user?.isAdmin == true),
        )

    init {
        // Launched separately so marking the section seen does not hold up the first load.
        viewModelScope.launch { reads.markSeen(SECTION_KEY) }
        loader.reload()

        // Change-сигналы репозитория склеиваются debounce, пачка изменений превращается в один reload.
        viewModelScope.launch {
            // Signals less than 400 ms apart collapse into one reload; ten quick changes cause a
            // single refresh.
            repo.changes.debounce(CHANGES_DEBOUNCE_MS).collect { loader.reload() }
        }
    }

    fun refresh() = loader.reload(pull = true)
    /** Повторная загрузка секции после ошибки. */
    fun retry() = loader.reload()
    fun onResumed() = loader.reload()

    fun rsvp(eventId: String, option: Rsvp) {
        // Уже в полёте — молча игнорируем (UX: один тап = один заход, а не двойной запрос).
        if (eventId in rsvpBusy.value) return
        // The id is added before the launch, so a second tap arriving before the request starts
        // already sees it in the set.
        rsvpBusy.update { it + eventId }
        viewModelScope.launch {
            try {
                repo.rsvp(eventId, option.key)
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so the coroutine actually stops; the catch below would
                // otherwise report it as an error.
                throw ce
            } catch (t: Exception) {
                // Сообщаем пользователю, что тап не прошёл.
                _messages.send(humanError(t))
            } finally {
                // Runs on success, error and cancellation alike; without it the card's RSVP button
                // would stay locked.
                rsvpBusy.update { it - eventId }
            }
        }
    }

    fun archive(eventId: String) = act { repo.archive(eventId) }
    fun delete(eventId: String) = act { repo.remove(eventId) }

    fun openProposals() {
        // While a route lookup is still running, repeat taps are ignored.
        if (proposalsJob?.isActive == true) return
        proposalsJob = viewModelScope.launch {
            val route = try {
                proposals.route(SECTION_KEY, PROPOSALS_TITLE)
            } catch (ce: CancellationException) {
                // Cancellation is passed on; any other failure becomes null and is reported below.
                throw ce
            } catch (t: Exception) {
                null // ошибка — сообщение ниже, а не молчаливый пустой результат
            }
            if (route != null) {
                _navigation.send(route)
            } else {
                _messages.send("Не удалось открыть предложения. Проверьте интернет и попробуйте ещё раз.")
            }
        }
    }

    private var proposalsJob: Job? = null

    /**
     * Fire-and-forget action: failures become a user message, cancellation is passed through.
     */
    private fun act(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Exception) {
                _messages.send(humanError(t))
            }
        }
    }

    companion object {
        const val SECTION_KEY = "events"

        /** Заголовок чата предложений. */
        const val PROPOSALS_TITLE = "Предложить мероприятие"

        /** Окно склейки change-сигналов. */
        private const val CHANGES_DEBOUNCE_MS = 400L
    }
}
