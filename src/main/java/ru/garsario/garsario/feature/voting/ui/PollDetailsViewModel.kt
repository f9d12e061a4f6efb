/*
 * Holds the state of one poll's details screen and fills it from PollsRepository inside
 * viewModelScope. start records the poll id and loads it once per new id, and retry reloads the
 * same id. load runs at most one fetch at a time. It marks the state as loading, then either
 * replaces the state with the fetched details or keeps the old details and adds a readable error.
 */
package ru.garsario.garsario.feature.voting.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import javax.inject.Inject
import ru.garsario.garsario.feature.events.common.humanError
import ru.garsario.garsario.feature.voting.data.PollDetails
import ru.garsario.garsario.feature.voting.data.PollsRepository

@HiltViewModel
class PollDetailsViewModel @Inject constructor(
    private val repo: PollsRepository,
) : ViewModel() {

    /**
     * The defaults start with loading true, so the screen shows progress before the first fetch
     * begins.
     */
    data class UiState(
        val details: PollDetails? = null,
        val loading: Boolean = true,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var pollId: String? = null
    private var job: Job? = null

    fun start(id: String) {
        // Calling start again with the same id, for example on recomposition, does not reload.
        if (pollId == id) return
        pollId = id
        load()
    }

    fun retry() {
        load()
    }

    private fun load() {
        // There is no id until start has run, so retry does nothing before then.
        val id = pollId ?: return
        // While a fetch is active, further calls return here, so repeated retry taps do not start
        // parallel requests.
        job?.takeIf { it.isActive }?.let { return }
        job = viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                val details = repo.details(id)
                // On success the whole state is replaced, which also clears any earlier error.
                _state.value = UiState(details = details, loading = false, error = null)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing the ViewModel is not shown as a load
                // error.
                throw e
            } catch (e: Exception) {
                // On failure the previously loaded details stay visible next to the error message.
                _state.update { it.copy(loading = false, error = e.humanError()) }
            }
        }
    }
}
