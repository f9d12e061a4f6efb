/*
 * Backs the family archive screen by merging the repository's archived events and the SectionLoad
 * status into one UiState. Unarchive and delete run as fire-and-forget coroutines whose failures
 * become text messages. One shared loader handles every load, whether it comes from screen
 * creation, debounced repository changes, refresh or retry.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.events.common.SectionLoad
import ru.garsario.garsario.feature.events.common.humanError
import ru.garsario.garsario.feature.events.data.EventsRepository
import ru.garsario.garsario.feature.events.data.FamilyEvent

/**
 * Архив семьи. Листинг — [EventsRepository.archived] (загружается
 * при первом заходе на экран), жест разархивации →
 * [EventsRepository.unarchive], изменения архива перезагружают секцию
 * с дребезгом 400мс. Ошибки действий уходят человеческим сообщением
 * в канал. Состояние загрузки — общий [SectionLoad].
 */
@HiltViewModel
class EventsArchiveViewModel @Inject constructor(
    private val repo: EventsRepository,
) : ViewModel() {

    /**
     * Buffered, so messages sent while nothing collects wait in the buffer; receiveAsFlow hands
     * each message to only one collector.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    /**
     * hasData only checks for null, so an empty archived list still counts as data.
     */
    private val loader = SectionLoad(
        scope = viewModelScope,
        hasData = { repo.archived.value != null },
        onPullError = { _messages.send(it) },
        fetch = { repo.refreshArchived() },
        restore = { repo.restoreArchived() },
    )

    data class UiState(
        val events: List<FamilyEvent>? = null,
        val load: SectionLoad.State = SectionLoad.State(),
    )

    /**
     * Started eagerly and seeded with the current values, so state holds real data before any UI
     * subscribes.
     */
    val state: StateFlow<UiState> = combine(repo.archived, loader.state) { events, load ->
        UiState(events, load)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, UiState(repo.archived.value, loader.state.value))

    init {
        // Первый заход на архив запускает загрузку секции.
        loader.reload()
        // Изменения архива перезагружают секцию с дребезгом 400мс.
        viewModelScope.launch {
            // Changes at 0, 100 and 300 ms yield one reload at about 700 ms.
            @OptIn(FlowPreview::class)
            repo.changes.debounce(400L).collect { loader.reload() }
        }
    }

    /**
     * Only refresh passes pull = true; retry and the automatic reloads use the default.
     */
    fun refresh() = loader.reload(pull = true)
    fun retry() = loader.reload()

    fun unarchive(eventId: String) = act { repo.unarchive(eventId) }

    /**
     * Удаляет событие из архива.
     */
    fun delete(eventId: String) = act { repo.remove(eventId) }

    /**
     * Cancellation is rethrown so that leaving the screen is not reported as an error, and any
     * other exception becomes a message.
     */
    private fun act(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _messages.send(e.humanError())
            }
        }
    }
}
