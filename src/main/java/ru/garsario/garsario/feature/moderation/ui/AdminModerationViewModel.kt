/*
 * Keeps the admin moderation queue of pending families and pending content in one StateFlow, and
 * sends one-off texts through a buffered channel. load fetches both lists in parallel, merges the
 * results with the current state and chooses between an error banner and a message. Each new load
 * cancels the previous one. The decide functions run a repository action while the item's id is
 * marked busy, remove the row locally and then reload quietly.
 */
package ru.garsario.garsario.feature.moderation.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.families.ui.humanError
import ru.garsario.garsario.feature.moderation.data.ModerationRepository
import ru.garsario.garsario.feature.moderation.data.PendingContent
import ru.garsario.garsario.feature.moderation.data.PendingFamily

/**
 * Очередь модерации для админа: заявки на фамилии и загруженный контент.
 */
@HiltViewModel
class AdminModerationViewModel @Inject constructor(
    private val repo: ModerationRepository,
) : ViewModel() {

    /**
     * loading starts as true so the first screen shows a spinner until the init load finishes.
     */
    data class UiState(
        val families: List<PendingFamily> = emptyList(),
        val content: List<PendingContent> = emptyList(),
        val loading: Boolean = true,
        /** true только на явном pull-to-refresh. */
        val refreshing: Boolean = false,
        val error: String? = null,
        /** id элементов, по которым идёт запрос решения — блокируем двойной тап. */
        val busy: Set<String> = emptySet(),
    ) { val empty get() = families.isEmpty() && content.isEmpty() }

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Texts wait in the buffer until the UI collects them, up to the channel's buffer capacity.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    /** Серийность загрузок: новый вызов load отменяет предыдущий, чтобы быстрый повторный refresh
     *  не перетёр state устаревшим ответом первого. */
    private var loadJob: Job? = null

    /**
     * The first load shows the loading indicator; each later repository change reloads quietly and
     * keeps the current lists on screen.
     */
    init {
        load()
        // Изменения в репозитории — обновляем очередь тихо.
        viewModelScope.launch { repo.changes.collect { load(quiet = true) } }
    }

    /**
     * refresh sets refreshing but not loading; retry shows the full loading indicator.
     */
    fun refresh() = load(pull = true, quiet = true)
    fun retry() = load()

    /**
     * [pull] — явный pull-to-refresh (выставляет refreshing);
     * [quiet] — фоновая перезагрузка без индикатора loading.
     */
    private fun load(pull: Boolean = false, quiet: Boolean = false) {
        // Cancelling here means only the most recent call writes its result.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.update { it.copy(loading = !quiet, refreshing = pull) }
            // Each fetch wraps its failure in a Result, so a failing request does not cancel its
            // sibling; cancellation is rethrown so that cancelling loadJob still stops both
            // fetches.
            val fD = async {
                try { Result.success(repo.pendingFamilies()) }
                catch (e: CancellationException) { throw e }
                catch (e: Exception) { Result.failure(e) }
            }
            val cD = async {
                try { Result.success(repo.pendingContent()) }
                catch (e: CancellationException) { throw e }
                catch (e: Exception) { Result.failure(e) }
            }
            val fP = fD.await(); val cP = cD.await()
            // If the family fetch fails, the families already shown stay; if the content fetch
            // fails, content becomes an empty list. Only the family error becomes text.
            val families = fP.getOrElse { _state.value.families }
            val content = cP.getOrDefault(emptyList())
            val err = fP.exceptionOrNull()?.humanError()
            // Если есть данные — ошибку показываем сообщением;
            // баннер — только когда показывать нечего.
            val fatal = if (families.isEmpty() && content.isEmpty()) err else null
            // Example: the family fetch fails and content has two items, so fatal is null and err
            // goes out as a message. If both lists are empty, err becomes the banner instead.
            _state.update { it.copy(families = families, content = content,
                loading = false, refreshing = false, error = fatal) }
            if (err != null && fatal == null) _messages.trySend(err)
        }
    }

    /**
     * The row is removed and the message sent only if the repository call returns; if it throws,
     * decide reports the error.
     */
    fun decideFamily(family: PendingFamily, approve: Boolean) = decide(family.id) {
        if (approve) repo.approveFamily(family.id) else repo.rejectFamily(family.id)
        // Убираем строку сразу, не дожидаясь перезагрузки; затем догружаем остальное.
        _state.update { st -> st.copy(families = st.families.filterNot { it.id == family.id }) }
        _messages.trySend(if (approve) "Фамилия одобрена" else "Фамилия отклонена")
        load(quiet = true)
    }

    fun decideContent(item: PendingContent, approve: Boolean) = decide(item.id) {
        repo.decideContent(item, approve)
        // Items are matched by both id and kind, so an item of another kind with the same id
        // stays.
        _state.update { st ->
            st.copy(content = st.content.filterNot { it.id == item.id && it.kind == item.kind })
        }
        _messages.trySend(if (approve) "Одобрено" else "Отклонено")
        load(quiet = true)
    }

    private fun decide(id: String, block: suspend () -> Unit) {
        // A second tap on an id that is already busy is ignored here.
        if (_state.value.busy.contains(id)) return
        viewModelScope.launch {
            // Пометка «занято» — через CAS-цикл, чтобы не перетереть параллельный decide.
            _state.update { it.copy(busy = it.busy + id) }
            try { block() }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { _messages.trySend(e.humanError()) }
            // busy is cleared after the catch, so the row is enabled again after both success and
            // failure.
            _state.update { it.copy(busy = it.busy - id) }
        }
    }
}
