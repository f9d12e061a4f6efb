package ru.garsario.garsario.feature.events.common

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The shared load-or-reuse + pull-to-refresh lifecycle of an events section.
 *
 * - At most one load runs at a time. A second [reload] is ignored while busy;
 *   a pull only turns the refresh indicator on.
 * - When content is already shown, a failed pull is reported to the caller
 *   ([onPullError]) and the content is kept.
 * - A load with nothing to show reports the failure as the full-screen [State.error].
 */
class SectionLoad(
    private val scope: CoroutineScope,
    private val hasData: () -> Boolean,
    private val onPullError: suspend (message: String) -> Unit,
    private val fetch: suspend () -> Unit,
    /** Loads cached content before the fetch when nothing is shown yet; does nothing by default. */
    private val restore: suspend () -> Unit = {},
) {
    data class State(
        val loading: Boolean = false,
        val refreshing: Boolean = false,
        val error: String? = null,
    )

    private var job: Job? = null
    // Starts in loading when nothing is shown, so the first frame shows the spinner before any
    // reload runs.
    private val _state = MutableStateFlow(State(loading = !hasData()))
    val state: StateFlow<State> = _state.asStateFlow()

    /** Launches a load unless one is already in flight (then it only ensures the refresh indicator shows). */
    fun reload(pull: Boolean = false) {
        // Only an active job blocks; a finished or cancelled job lets a new load start.
        if (job?.isActive == true) {
            if (pull) _state.update { it.copy(refreshing = true) }
            return
        }
        job = scope.launch {
            // Restore cached content before fetching, so a failed fetch with a cache
            // keeps the content instead of showing the full-screen error.
            if (!hasData()) {
                // A failed restore is swallowed so the fetch still runs; cancellation is rethrown
                // so the job stops.
                try { restore() } catch (e: CancellationException) { throw e } catch (_: Exception) {}
            }
            // Read after restore, so restored cache content counts as shown and a failed fetch
            // keeps it.
            val haveData = hasData()
            _state.value = State(loading = !haveData, refreshing = pull)
            try {
                fetch()
                _state.value = State()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val msg = e.humanError()
                // The full-screen error appears only when nothing is shown; otherwise the content
                // stays and the error clears.
                _state.value = State(error = if (haveData) null else msg)
                // A failed non-pull reload over existing content is silent.
                if (haveData && pull) onPullError(msg)
            }
        }
    }
}
