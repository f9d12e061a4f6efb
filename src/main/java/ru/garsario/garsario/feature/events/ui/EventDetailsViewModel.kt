/*
 * Loads one event's details into a StateFlow for the screen, and sorts its participants into
 * answer groups. start records the id once and triggers load, and retry reruns load with the same
 * id. While a previous load is still running, load ignores new calls. Otherwise it marks the state
 * as loading and then replaces it with the details. On failure it keeps the old details and sets a
 * readable error.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import ru.garsario.garsario.feature.events.common.humanError
import ru.garsario.garsario.feature.events.data.EventDetails
import ru.garsario.garsario.feature.events.data.EventParticipantInfo
import ru.garsario.garsario.feature.events.data.EventsRepository
import ru.garsario.garsario.feature.events.data.Rsvp

@HiltViewModel
class EventDetailsViewModel @Inject constructor(private val repo: EventsRepository) : ViewModel() {

    data class UiState(
        val details: EventDetails? = null,
        val loading: Boolean = true,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var eventId: String? = null
    private var job: Job? = null

    fun start(id: String) {
        // Повторный вызов с тем же id загрузку не перезапускает.
        if (eventId == id) return
        eventId = id
        load()
    }

    fun retry() = load()

    private fun load() {
        val id = eventId ?: return
        // Without this guard, a retry during a running load would start a second request racing to
        // write the state.
        if (job?.isActive == true) return
        job = viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                _state.value = UiState(details = repo.details(id), loading = false)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope is not shown as a load error.
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = e.humanError()) }
            }
        }
    }

    /**
     * Example: the answers going, maybe, going and x give Going with two people, then Maybe with
     * one. The x answer is dropped because fromKey returns null for it.
     */
    companion object {
        /**
         * Участники по группам ответа в порядке [Rsvp]; неизвестные ответы и пустые группы не попадают.
         */
        fun groups(participants: List<EventParticipantInfo>): List<Pair<Rsvp, List<EventParticipantInfo>>> =
            participants.groupBy { it.rsvp }
                .mapNotNull { (k, v) -> Rsvp.fromKey(k)?.let { k2 -> k2 to v } }
                .sortedBy { Rsvp.entries.indexOf(it.first) }
    }
}
