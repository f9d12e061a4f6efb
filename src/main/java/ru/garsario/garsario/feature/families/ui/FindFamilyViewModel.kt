/*
 * Runs the family search and the join request, and merges this screen's own progress with the
 * repository's list of my memberships into one UiState. search and join write only to the private
 * Local flow. state combines Local with repo.mine, so each family's JoinState is recomputed when
 * either one emits. Success and error texts travel through a buffered channel instead of state, so
 * each is delivered once.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.util.DartCompat
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.families.data.Family

/**
 * «Найти общину»: поиск (≥2 симв.) + заявка на вступление. Источник
 * правды статуса по семьям — `repo.mine`: после успешной заявки
 * зовём `refreshMine()`.
 */
@HiltViewModel
class FindFamilyViewModel @Inject constructor(
    private val repo: FamiliesRepository,
) : ViewModel() {

    /**
     * What the screen renders. joinStates has an entry only for families in the current results,
     * keyed by family id.
     */
    data class UiState(
        val results: List<Family> = emptyList(),
        val searched: Boolean = false,
        val loading: Boolean = false,
        val tooShort: Boolean = false,
        val joinStates: Map<String, JoinState> = emptyMap(),
        val sendingId: String? = null,
    )

    /**
     * BUFFERED lets trySend succeed while no collector is attached, up to the buffer size.
     * receiveAsFlow hands each message to a single collector.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    /**
     * Screen-only state mutated by search and join. sentIds remembers families joined through this
     * view model before repo.mine reflects them.
     */
    private data class Local(
        val results: List<Family> = emptyList(),
        val searched: Boolean = false,
        val loading: Boolean = false,
        val tooShort: Boolean = false,
        val sentIds: Set<String> = emptySet(),
        val sendingId: String? = null,
    )

    private val local = MutableStateFlow(Local())

    /**
     * Eager sharing keeps the combine running from construction, so state.value is current before
     * the UI collects. A null mine counts as no memberships, so a family shows CanJoin unless it
     * was sent here.
     */
    val state: StateFlow<UiState> =
        combine(local, repo.mine) { l, mine ->
            // familyId → статус моего членства; 'pending' тоже даёт Sent (см. joinStateOf).
            val statuses = (mine ?: emptyList()).associate { it.family.id to it.status }
            UiState(
                results = l.results,
                searched = l.searched,
                loading = l.loading,
                tooShort = l.tooShort,
                joinStates = l.results.associate { f ->
                    f.id to joinStateOf(l.sentIds.contains(f.id), statuses[f.id])
                },
                sendingId = l.sendingId,
            )
        }.stateIn(viewModelScope, SharingStarted.Eagerly, UiState())

    init {
        // Гарантируем свежий «Мои» — стратегия кнопки строится по статусу per-family.
        viewModelScope.launch { repo.ensureMine() }
    }

    private var searchJob: Job? = null

    /** Запускает поиск; предыдущий незавершённый запрос отменяется. */
    fun search(query: String) {
        val q = DartCompat.trim(query)
        // A query whose trimmed length is below MIN_QUERY (2), for example a single character,
        // only sets tooShort and makes no request.
        if (q.length < MIN_QUERY) {
            local.update { it.copy(tooShort = true) }
            return
        }
        // Cancels the earlier search coroutine so its late result does not replace the newer
        // query's results.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            local.update { it.copy(loading = true, tooShort = false) }
            val result = try {
                Result.success(repo.search(q))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess { results ->
                    local.update { it.copy(results = results, searched = true, loading = false) }
                }
                .onFailure { e ->
                    local.update { it.copy(loading = false) }
                    // The error goes to the message channel, and the previous results stay on
                    // screen.
                    _messages.trySend(humanError(e))
                }
        }
    }

    fun onQueryChanged() {
        // Clears the too-short hint once the user edits the query. Results and the other flags are
        // left as they are.
        if (local.value.tooShort) local.update { it.copy(tooShort = false) }
    }

    fun join(family: Family, message: String?, onDone: () -> Unit = {}) {
        // Only one join runs at a time. While any family is sending, further calls are ignored.
        if (local.value.sendingId != null) return
        viewModelScope.launch {
            local.update { it.copy(sendingId = family.id) }
            val result = try {
                repo.join(family.id, message)
                Result.success(Unit)
            } catch (e: CancellationException) {
                // On cancellation the exception propagates, and onDone is not called.
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess {
                    // Adding the id shows Sent at once, before refreshMine returns the pending
                    // status.
                    local.update { it.copy(sentIds = it.sentIds + family.id, sendingId = null) }
                    _messages.trySend("Заявка отправлена, ожидайте подтверждения модератора")
                    // onDone runs on both outcomes, after sendingId has been cleared.
                    onDone()
                    // Подтянуть свежий «мои» → UI увидит status='pending'.
                    repo.refreshMine()
                }
                .onFailure { e ->
                    local.update { it.copy(sendingId = null) }
                    _messages.trySend(humanError(e))
                    onDone()
                }
        }
    }

    companion object {
        const val MIN_QUERY = 2

        /** Чистое правило «что рисовать». */
        fun joinStateOf(sentHere: Boolean, membershipStatus: String?): JoinState = when {
            membershipStatus == "approved" -> JoinState.Member
            sentHere || membershipStatus == "pending" -> JoinState.Sent
            else -> JoinState.CanJoin
        }
    }
}
