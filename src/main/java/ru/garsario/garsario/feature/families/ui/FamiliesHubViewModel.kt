/*
 * Drives the families hub screen by merging the repository's membership list with private loading
 * flags into one UI state. Each load runs in one coroutine: it restores the stored list, then
 * fetches from the network, then writes the outcome into the flags. The list comes straight from
 * the repository flow, so any change to it reaches the state without this class storing it.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.families.data.Membership

/**
 * Хаб «Семьи» — читает [FamiliesRepository.mine] и грузит при входе.
 * Перед сетевой загрузкой [FamiliesRepository.restoreMine] восстанавливает список,
 * затем [FamiliesRepository.fetchMine] обновляет его. [refresh] — pull-to-refresh,
 * [retry] — повтор после ошибки. Индикатор: спиннер, пока списка нет; ошибка
 * показывается только при пустом списке.
 */
@HiltViewModel
class FamiliesHubViewModel @Inject constructor(
    private val repo: FamiliesRepository,
) : ViewModel() {

    data class UiState(
        val memberships: List<Membership>? = null,
        val loading: Boolean = false,
        val refreshing: Boolean = false,
        val error: String? = null,
    )

    private data class Flags(
        val loading: Boolean = false,
        val refreshing: Boolean = false,
        val error: String? = null,
    )

    private val flags = MutableStateFlow(Flags())
    private var job: Job? = null

    /**
     * The spinner shows only on a first load with no list yet. An error shows only when the list
     * is null and no first load is running, so a failed refresh over an existing list stays
     * silent.
     */
    val state: StateFlow<UiState> = combine(repo.mine, flags) { memberships, f ->
        val first = memberships == null && f.loading
        UiState(
            memberships = memberships,
            loading = first,
            refreshing = f.refreshing,
            error = if (memberships == null && !f.loading) f.error else null,
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        UiState(memberships = repo.mine.value, loading = repo.mine.value == null),
    )

    init {
        load(refresh = false)
    }

    fun refresh() = load(refresh = true)

    fun retry() = load(refresh = false)

    private fun load(refresh: Boolean) {
        // Calls made while a load is active are dropped, so refresh and retry never run fetches in
        // parallel.
        if (job?.isActive == true) return
        job = viewModelScope.launch {
            // Восстановление списка до сетевого запроса. Best-effort.
            runCatching { repo.restoreMine() }
            // Clearing the error here hides an old message while the new attempt runs.
            flags.update { it.copy(loading = !refresh, refreshing = refresh, error = null) }
            val error = try {
                repo.fetchMine()
                null
            } catch (e: CancellationException) {
                throw e // structured cancellation — не «ошибку»
            } catch (e: Exception) {
                humanError(e)
            }
            // Both flags are reset in one write, whether the fetch succeeded (error is null) or
            // failed.
            flags.value = Flags(loading = false, refreshing = false, error = error)
        }
    }
}
