/*
 * Backs the sheet for inviting people into a call. load fetches everyone and the recent calls in
 * parallel, gives each person a local contact name and publishes the result in ui. A second
 * collector reapplies local names whenever contactNames emits. A third collector watches the
 * engine state: it exposes only invite errors that appeared after the sheet opened, and it closes
 * the sheet when an active call ends. invite and close both send a single Close event through
 * events, guarded by closing, which is never reset.
 */
package ru.garsario.garsario.feature.calls.screen.invite

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.calls.engine.InvitedPeer
import ru.garsario.garsario.feature.calls.screen.freeSlots
import ru.garsario.garsario.feature.contacts.data.ContactNameLookup

/**
 * ViewModel шита приглашения в звонок.
 *
 * Защёлка [closing] гарантирует одно событие [Event.Close] на сессию шита.
 */
@HiltViewModel
class InviteViewModel
@Inject
constructor(
    private val engine: CallEngine,
    private val source: InvitePeopleSource,
    private val contactNames: ContactNameLookup = ContactNameLookup.None,
) : ViewModel() {

    // Passes the engine state through unchanged so the screen can show the call next to the list.
    val call: StateFlow<CallEngineState> = engine.state

    data class Ui(
        val all: List<InvitePerson> = emptyList(),
        val recent: List<InvitePerson> = emptyList(),
        val loading: Boolean = true,
        val query: String = "",
        /** id, по которым отправлено приглашение. */
        val justInvited: Set<String> = emptySet(),
    ) {
        /**
         * Recomputed on every read from all, recent and query, so it always matches the current
         * query without being stored.
         */
        val sections: InviteSections
            get() = inviteSections(all = all, recent = recent, query = query)
    }

    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    /** Ошибка приглашения из состояния звонка; ошибка, бывшая до открытия шита, не показывается. */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    sealed interface Event {
        /** Закрыть шит; [invited] - было отправлено хотя бы одно приглашение. */
        data class Close(val invited: Boolean) : Event

        data class Message(val text: String) : Event
    }

    // Buffered, so trySend from the non-suspending invite and close succeeds while there is room.
    // Each event reaches one collector and is not replayed the way a StateFlow value would be.
    private val _events = Channel<Event>(Channel.BUFFERED)
    val events: Flow<Event> = _events.receiveAsFlow()

    private var closing = false
    private var invitedAny = false
    private var wasActive = false
    // Holds the error already present when the sheet opens, so that exact value stays hidden until
    // the engine clears it.
    private var staleError: String? = engine.state.value.inviteError

    init {
        load()
        viewModelScope.launch {
            contactNames.names.collect {
                _ui.update { oldUi ->
                    oldUi.copy(
                        all = oldUi.all.map { it.withLocalName() },
                        recent = oldUi.recent.map { it.withLocalName() },
                    )
                }
            }
        }
        viewModelScope.launch {
            engine.state.collect { state ->
                val fresh = state.inviteError
                // For example, if the sheet opens with error X, nothing is shown. Once the error
                // becomes null the latch clears, so a later X is shown.
                if (fresh == null) {
                    // Ошибка ушла из стейта: старая больше не считается устаревшей.
                    staleError = null
                }
                _error.value = fresh.takeUnless { it == staleError }
                // The sheet closes only on a transition from active to inactive, not merely
                // because the call is not active yet.
                if (state.active) wasActive = true
                if (wasActive && !state.active) close() // звонок закончился
            }
        }
    }

    private fun load() {
        viewModelScope.launch {
            val myId = source.myId()
            // coroutineScope waits for both requests. quietly turns a failure into an empty list,
            // so one failing source does not cancel the other.
            val (allJson, recentJson) =
                coroutineScope {
                    val all = async { quietly { source.everyone() } }
                    val recent = async { quietly { source.recentCalls() } }
                    all.await() to recent.await()
                }
            // People that personOf rejects with null are dropped.
            val everyone = allJson.mapNotNull(::personOf).map { it.withLocalName() }
            val recent =
                mergeRecent(recentFromHistory(recentJson, myId), everyone).map { it.withLocalName() }
            // The update keeps the other fields, so a query typed while loading survives.
            _ui.update {
                it.copy(all = everyoneExcept(everyone, myId), recent = recent, loading = false)
            }
        }
    }

    private fun InvitePerson.withLocalName(): InvitePerson =
        copy(localName = contactNames.name(id))

    fun setQuery(q: String) {
        _ui.update { it.copy(query = q) }
    }

    /** Приглашает одного человека и закрывает шит. */
    fun invite(p: InvitePerson) {
        // Ignored once closing has started and for people with an empty id.
        if (closing || p.id.isEmpty()) return
        // With no free slots, a message is shown and the sheet stays open.
        if (freeSlots(engine.state.value) <= 0) {
            _events.trySend(Event.Message("В звонке всего 6 мест"))
            return
        }
        engine.invite(listOf(p.id))
        engine.markInvited(listOf(InvitedPeer(p.id, p.name, p.avatarUrl)))
        invitedAny = true
        // The id is recorded before close, so the UI can mark the person while the sheet
        // dismisses.
        _ui.update { it.copy(justInvited = it.justInvited + p.id) }
        close()
    }

    /** Идемпотентно: повторные вызовы ничего не шлют. */
    fun close() {
        if (closing) return
        closing = true
        _events.trySend(Event.Close(invited = invitedAny))
    }

    // Cancellation is rethrown so that cancelling viewModelScope still stops load. Any other
    // exception becomes an empty list.
    private suspend fun <T> quietly(block: suspend () -> List<T>): List<T> =
        try {
            block()
        } catch (e: CancellationException) {
            throw e // отмену корутины не глотаем
        } catch (e: Exception) {
            emptyList() // ошибка источника - пустой список
        }
}
