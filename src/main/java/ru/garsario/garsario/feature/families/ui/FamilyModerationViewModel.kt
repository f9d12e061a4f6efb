package ru.garsario.garsario.feature.families.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.families.data.JoinRequest
import ru.garsario.garsario.feature.tree.formal.data.FamilyTree
import ru.garsario.garsario.feature.tree.formal.data.FormalTreeRepository
import ru.garsario.garsario.feature.tree.formal.data.TreeChangeRequest

/**
 * Экран модерации семьи для её основателя: входящие заявки на вступление и
 * предложения изменить формальное дерево. Оба потока загружаются параллельно и
 * независимо — падение одного не ломает другой.
 *
 * События обоих репозиториев слушаются здесь же: `membership*`-события семей
 * освежают только заявки, изменения формального дерева — только предложения и
 * только своей семьи.
 */
@HiltViewModel
class FamilyModerationViewModel @Inject constructor(
    savedState: SavedStateHandle,
    private val families: FamiliesRepository,
    private val tree: FormalTreeRepository,
) : ViewModel() {

    /**
     * A missing "familyId" argument falls back to an empty string, and that string is then passed
     * unchanged to every repository call and to the family filter on tree events.
     */
    val familyId: String = savedState["familyId"] ?: ""
    val familyName: String = savedState["familyName"] ?: ""

    /**
     * Each list keeps its own load state and refresh flag, so one list can show an error while the
     * other shows data.
     */
    data class UiState(
        val joins: LoadState<List<JoinRequest>> = LoadState.Loading,
        val treeRequests: LoadState<List<TreeChangeRequest>> = LoadState.Loading,
        /** Текущее дерево — нужно, чтобы именовать людей в отображении предложений. */
        val familyTree: FamilyTree? = null,
        val refreshingJoins: Boolean = false,
        val refreshingTree: Boolean = false,
        /** Заявки, по которым сейчас идёт решение — защита от двойного нажатия. */
        val busy: Set<String> = emptySet(),
    )

    /**
     * Every change goes through update with copy, so concurrent coroutines touching different
     * fields do not overwrite each other's edits.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** Одноразовые сообщения об ошибках решений. */
    private val _messages = Channel<String>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each message to one collector only; with the buffered channel, messages
     * sent while nobody collects wait in the buffer until it fills.
     */
    val messages: Flow<String> = _messages.receiveAsFlow()

    /**
     * These handles let a new load of the same list cancel the one still running, so an older
     * response cannot overwrite a newer one.
     */
    private var joinsJob: Job? = null
    private var treeJob: Job? = null

    init {
        loadJoins()
        loadTreeRequests()
        // Подписки на события обоих репозиториев.
        viewModelScope.launch {
            // Only events whose name starts with "membership" trigger a reload, and that reload is
            // quiet, so a list already on screen stays visible.
            families.changes.collect { event ->
                // Заявок касаются только membership-события.
                if (event.name.startsWith("membership")) loadJoins(quiet = true)
            }
        }
        viewModelScope.launch {
            tree.changes.collect { event ->
                // События чужой семьи пропускаем.
                if (FormalTreeRepository.concernsFamily(event, familyId)) {
                    loadTreeRequests(quiet = true)
                }
            }
        }
    }

    /**
     * With quiet set and a list already Ready, the old list stays during the reload and also
     * survives a failure. For example, with 3 requests shown, a failed quiet reload still shows
     * those 3 requests. A plain load shows Loading and then Failed. The pull flag only drives
     * refreshingJoins, and refreshingJoins is always reset to false at the end.
     */
    fun loadJoins(quiet: Boolean = false, pull: Boolean = false) {
        joinsJob?.cancel()
        joinsJob = viewModelScope.launch {
            _state.update {
                it.copy(
                    joins = if (quiet && it.joins is LoadState.Ready) it.joins else LoadState.Loading,
                    refreshingJoins = pull,
                )
            }
            // Cancellation is rethrown so that a load cancelled by a newer one, or by clearing the
            // ViewModel, ends without writing state; any other exception becomes a failed Result.
            val result = try {
                Result.success(families.pendingJoinRequests(familyId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            _state.update {
                it.copy(
                    joins = result.fold(
                        onSuccess = { list -> LoadState.Ready(list) },
                        onFailure = { e ->
                            if (quiet && it.joins is LoadState.Ready) it.joins else LoadState.Failed(humanError(e))
                        },
                    ),
                    refreshingJoins = false,
                )
            }
        }
    }

    /**
     * Uses the same quiet and pull rules as loadJoins, plus a second, optional request for the
     * current tree.
     */
    fun loadTreeRequests(quiet: Boolean = false, pull: Boolean = false) {
        treeJob?.cancel()
        treeJob = viewModelScope.launch {
            _state.update {
                it.copy(
                    treeRequests = if (quiet && it.treeRequests is LoadState.Ready) it.treeRequests else LoadState.Loading,
                    refreshingTree = pull,
                )
            }
            val pending = try {
                Result.success(tree.pending(familyId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            // Текущее дерево грузим, только если есть предложения, которые ссылаются
            // на людей из дерева: `add_person`/`edit_person` называют людей прямо в
            // payload, для них дерево не нужно.
            val currentTree = if (pending.getOrNull().orEmpty().any { it.kind !in NAMED_IN_PAYLOAD }) {
                try {
                    tree.getTree(familyId)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            } else null
            // A missing or failed tree fetch leaves the previously loaded tree in place, so names
            // can still be shown from the older tree.
            _state.update {
                it.copy(
                    treeRequests = pending.fold(
                        onSuccess = { list -> LoadState.Ready(list) },
                        onFailure = { e ->
                            if (quiet && it.treeRequests is LoadState.Ready) it.treeRequests else LoadState.Failed(humanError(e))
                        },
                    ),
                    familyTree = currentTree ?: it.familyTree,
                    refreshingTree = false,
                )
            }
        }
    }

    /**
     * The quiet reload runs only after the approve or reject call returns normally; if that call
     * throws, the reload is skipped and the list stays as it was.
     */
    fun decideJoin(request: JoinRequest, approve: Boolean) {
        decide(request.id) {
            if (approve) families.approveMembership(request.id) else families.rejectMembership(request.id)
            loadJoins(quiet = true) // решённая заявка уходит из списка
        }
    }

    fun decideTree(request: TreeChangeRequest, approve: Boolean) {
        decide(request.id) {
            if (approve) tree.approve(request.id) else tree.reject(request.id)
            loadTreeRequests(quiet = true)
        }
    }

    /**
     * The id stays in busy for the whole decision and is removed afterwards whether the call
     * succeeded or failed. A second decision on an id that is already in busy is ignored.
     */
    private fun decide(
        id: String,
        block: suspend () -> Unit,
    ) {
        if (id in _state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = it.busy + id) }
            val error = try {
                block()
                null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e
            }
            // trySend does not suspend, and a message that does not fit into the buffer is dropped
            // rather than delaying removal from busy.
            if (error != null) _messages.trySend(humanError(error))
            // This runs once block has returned. The reload that block launched runs as a separate
            // job, so the id can be removed before the list has refreshed.
            _state.update { it.copy(busy = it.busy - id) }
        }
    }

    private companion object {
        // Виды предложений, в payload которых уже есть имена людей — для их
        // отображения текущее дерево не нужно.
        val NAMED_IN_PAYLOAD = setOf("add_person", "edit_person")
    }
}
