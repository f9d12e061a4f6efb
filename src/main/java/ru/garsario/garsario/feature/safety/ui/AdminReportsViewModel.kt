/*
 * Keeps the moderation queue in one state flow and sends one-off messages through a buffered
 * channel. load() fetches the reports and maps each result onto the state. init runs load() once,
 * then reloads quietly whenever the repository's open-report stream emits again. resolve() marks
 * one report busy and asks the repository to apply the action. On success the card is dropped
 * locally; on any other outcome busyId is cleared and a message is queued.
 */
package ru.garsario.garsario.feature.safety.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.safety.data.AdminReport
import ru.garsario.garsario.feature.safety.data.ReportAction
import ru.garsario.garsario.feature.safety.data.SafetyRepository
import ru.garsario.garsario.feature.safety.data.SafetyResult

/**
 * Очередь модерации. [resolve] убирает жалобу из очереди после ответа
 * сервера; при сбое карточка остаётся, куратор получает сообщение.
 */
@HiltViewModel
class AdminReportsViewModel @Inject constructor(
    private val safety: SafetyRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(AdminReportsState())
    val state: StateFlow<AdminReportsState> = _state.asStateFlow()

    /**
     * BUFFERED lets send() return without waiting for the screen to collect, and receiveAsFlow
     * gives each message to a single collector.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    init {
        load()

        // Каждое обновление openReports — одно тихое перечитывание списка;
        // drop(1) пропускает первое значение, его покрывает load().
        viewModelScope.launch {
            safety.openReports.drop(1).collect {
                // A quiet reload is skipped while a visible refresh is running. Quiet loads never
                // set refreshing, so they do not block one another.
                if (!_state.value.refreshing) load(quiet = true)
            }
        }
    }

    fun load(quiet: Boolean = false) {
        // Тихий режим: список обновляется без спиннера, иначе каждое
        // обновление моргает очередью.
        if (!quiet) {
            // The spinner appears only once a list has loaded: with loaded false the first call
            // leaves refreshing false, while a later pull sets it true.
            _state.update { it.copy(refreshing = it.loaded) }
        }
        viewModelScope.launch {
            when (val r = safety.adminReports()) {
                is SafetyResult.Ok -> _state.update {
                    it.copy(
                        items = r.value,
                        loaded = true,
                        refreshing = false,
                        error = null,
                        notSupported = false,
                    )
                }
                SafetyResult.NotSupported -> _state.update {
                    it.copy(loaded = true, refreshing = false, notSupported = true)
                }
                is SafetyResult.Failed -> _state.update {
                    // Failure keeps loaded and the current items, so an earlier list stays visible
                    // under the error.
                    it.copy(refreshing = false, error = r.message)
                }
            }
        }
    }

    fun resolve(report: AdminReport, action: ReportAction) {
        // busyId is checked and set on the caller's thread before the coroutine starts, so a
        // second tap while a request is out returns here.
        if (_state.value.busyId != null) return // одно решение за раз.
        _state.update { it.copy(busyId = report.id) }

        viewModelScope.launch {
            when (val r = safety.resolve(report.id, action)) {
                is SafetyResult.Ok -> {
                    _state.update {
                        it.copy(
                            items = it.items.filterNot { i -> i.id == report.id },
                            busyId = null,
                        )
                    }
                    _messages.send(
                        when (action) {
                            ReportAction.Dismiss -> "Жалоба отклонена"
                            ReportAction.DeleteContent -> "Контент удалён"
                            ReportAction.BanUser -> "Автор заблокирован"
                        },
                    )
                }
                SafetyResult.NotSupported -> {
                    // The card stays in items on NotSupported or Failed; only busyId is cleared,
                    // so the curator can try again.
                    _state.update { it.copy(busyId = null) }
                    _messages.send("Сервер ещё не умеет это действие")
                }
                is SafetyResult.Failed -> {
                    _state.update { it.copy(busyId = null) }
                    _messages.send("Не получилось: ${r.message}")
                }
            }
        }
    }
}
