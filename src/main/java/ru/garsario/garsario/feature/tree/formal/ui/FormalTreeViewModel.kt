package ru.garsario.garsario.feature.tree.formal.ui

import androidx.lifecycle.SavedStateHandle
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
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.feature.families.ui.LoadState
import ru.garsario.garsario.feature.families.ui.humanError
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.tree.formal.data.FamilyTree
import ru.garsario.garsario.feature.tree.formal.data.FormalTreeRepository

/**
 * The shared details tree of one family.
 *
 * Reads go through [FormalTreeRepository]; a saved tree is shown first
 * when nothing is on screen yet, and the network refresh replaces it.
 * Edits go to the repository and never touch the local state directly:
 * the repository's [FormalTreeRepository.changes] stream decides when to
 * re-fetch. Refetches keep the rendered tree on screen (no loading flash).
 */
@HiltViewModel
class FormalTreeViewModel @Inject constructor(
    savedState: SavedStateHandle,
    private val repo: FormalTreeRepository,
    settings: AppSettingsRepository,
) : ViewModel() {

    private var loadJob: Job? = null

    val familyId: String = savedState["familyId"] ?: ""
    val familyName: String = savedState["familyName"] ?: ""

    private data class Local(
        val tree: LoadState<FamilyTree> = LoadState.Loading,
        val submitting: Boolean = false,
    )

    data class UiState(
        val tree: LoadState<FamilyTree> = LoadState.Loading,
        val heritageUrl: String? = null,
        val submitting: Boolean = false,
    )

    private val local = MutableStateFlow(Local())

    /** Everything the screen reads — tree, submitting flag, heritage-link
     *  server — as one snapshot. */
    val state: StateFlow<UiState> = combine(
        local,
        settings.state,
    ) { l, s ->
        UiState(l.tree, s.heritageImageUrl, l.submitting)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, UiState())

    init {
        load()
        // Another editor (or this device elsewhere) changed the tree.
        viewModelScope.launch {
            // This collects for the ViewModel's whole lifetime. Events for other families are
            // ignored.
            repo.changes.collect { event ->
                if (FormalTreeRepository.concernsFamily(event, familyId)) load(quiet = true)
            }
        }
    }

    /** @param quiet skip the loading state (used for refetches after a change). */
    fun load(quiet: Boolean = false) {
        // Cancelling the previous load means an older fetch can never overwrite a newer result,
        // because only the latest job writes the tree.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // First paint from the saved tree, then the network refresh.
            if (local.value.tree !is LoadState.Ready) {
                // If reading the saved tree fails, that is not an error. The network fetch below
                // still decides what is shown.
                val snapshot = runCatching { repo.savedTree(familyId) }.getOrNull()
                if (snapshot != null) {
                    local.update { it.copy(tree = LoadState.Ready(snapshot)) }
                }
            }
            // The loading state shows only on a non-quiet load with no tree ready, so a refetch or
            // cached paint never flashes a spinner.
            if (quiet || local.value.tree is LoadState.Ready) { /* keep showing the tree under the edit */ } else {
                local.update { it.copy(tree = LoadState.Loading) }
            }
            try {
                val fresh = repo.getTree(familyId)
                local.update { it.copy(tree = LoadState.Ready(fresh)) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A refresh failure must not blank a tree we are showing.
                if (local.value.tree !is LoadState.Ready) {
                    local.update { it.copy(tree = LoadState.Failed(humanError(e))) }
                }
            }
        }
    }

    /** Submit one change; the tree refreshes via the repo's change stream.
     *  [onDone] gets the error's user-facing message, or null once accepted.
     *
     *  @param kind the kind of change
     *  @param payload the body for that kind */
    fun submit(kind: String, payload: JsonObject, onDone: (error: String?) -> Unit) {
        // A second submit while one is in flight is dropped, and its onDone is never called.
        if (local.value.submitting) return
        viewModelScope.launch {
            local.update { it.copy(submitting = true) }
            val err = try {
                repo.submitChange(familyId, kind, payload)
                null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                humanError(e)
            }
            // The flag is cleared before onDone runs, so the callback can submit again right away.
            local.update { it.copy(submitting = false) }
            onDone(err)
        }
    }
}
