/*
 * Exposes archived polls as one state stream joined with the section's load status, and routes
 * errors from pull refreshes and from unarchive or delete actions into a one-shot message stream.
 * Loading starts on creation and repeats, debounced, whenever the repository reports changes.
 */
package ru.garsario.garsario.feature.voting.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.events.common.SectionLoad
import ru.garsario.garsario.feature.events.common.humanError
import ru.garsario.garsario.feature.voting.data.Poll
import ru.garsario.garsario.feature.voting.data.PollsRepository

/**
 * Archived-polls list plus archived actions: unarchive and delete.
 */
@HiltViewModel
class PollArchiveViewModel
@Inject
constructor(private val repo: PollsRepository) : ViewModel() {

    // A buffered channel lets errors be sent while no UI collects, and each message reaches only
    // one collector.
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    private val loader = SectionLoad(
        scope = viewModelScope,
        hasData = { repo.archived.value != null },
        onPullError = { _messages.send(it) },
        fetch = { repo.refreshArchived() },
        restore = { repo.restoreArchived() }
    )

    data class UiState(
        val polls: List<Poll>? = null,
        val load: SectionLoad.State = SectionLoad.State()
    )

    // Seeded from the current values so readers see cached polls before combine first emits;
    // Eagerly keeps it live for the whole ViewModel scope.
    val state: StateFlow<UiState> =
        combine(repo.archived, loader.state) { polls, load -> UiState(polls, load) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, UiState(repo.archived.value, loader.state.value))

    init {
        loader.reload()
        viewModelScope.launch {
            // Changes less than 400 ms apart, such as an unarchive followed by a delete, yield one
            // reload after the last change.
            repo.changes.debounce(400).collect { loader.reload() }
        }
    }

    fun refresh() = loader.reload(pull = true)

    fun retry() = loader.reload()

    fun unarchive(pollId: String) = act { repo.unarchive(pollId) }

    fun delete(pollId: String) = act { repo.remove(pollId) }

    private fun act(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _messages.send(humanError(e))
            }
        }
    }
}
