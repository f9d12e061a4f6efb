/*
 * Loads the call log when created and again on each load() call, and exposes its file path and
 * last lines as one UiState in a StateFlow for a screen to show and copy. Each load flushes the
 * log, then reads the path, then reads the tail. The state is marked loading first and then
 * replaced as a whole. A call made while the previous load is still active returns without
 * starting another.
 */
package ru.garsario.garsario.feature.settings.diagnostics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.calls.log.CallLog

/**
 * Журнал звонков для ручной диагностики: читает файл CallLog
 * и показывает его путь и последние строки.
 */
@HiltViewModel
internal class CallDiagnosticsViewModel @Inject constructor(
    private val callLog: CallLog,
) : ViewModel() {

    data class UiState(
        val loading: Boolean = true,
        val path: String? = null,
        val tail: String = "",
    ) {
        /**
         * Copying is offered once there is a path or any tail text, so a state with no path and no
         * tail disables it.
         */
        val canCopy: Boolean get() = path != null || tail.isNotEmpty()
        val copyText: String get() = when {
            // With no tail, only the path is copied, or an empty string when the path is null too.
            // Otherwise a header line holding the path, or a dash when it is null, comes before
            // the tail.
            tail.isEmpty() -> path ?: ""
            else -> "Файл: ${path ?: "—"}\n\n$tail"
        }
    }

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    private var loadJob: Job? = null

    init {
        load()
    }

    fun load() {
        // Skips repeated taps while a read is still running, so two loads do not overwrite each
        // other's state.
        if (loadJob?.isActive == true) return
        loadJob = viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            // The flush finishes before the path and tail are read, so the read sees whatever it
            // writes.
            callLog.flush()
            val path = callLog.path()
            // Without a path the tail is never read. Both fields are then empty, so canCopy is
            // false and copyText is "".
            val text = if (path == null) "" else callLog.tail(TAIL_LINES)
            _state.value = UiState(loading = false, path = path, tail = text)
        }
    }

    companion object {
        const val TAIL_LINES = 300
    }
}
