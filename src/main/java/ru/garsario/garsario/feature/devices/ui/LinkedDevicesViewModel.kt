/*
 * Drives the linked-devices screen: refresh fills the state from saved sessions and then from the
 * network list, each passed through DeviceLinkRules.linked. Revoke calls the repository, drops the
 * session from the loaded list, posts a message and then refreshes. The revoking set blocks repeat
 * requests for the same id, and messages carries one-off texts through a channel.
 */
package ru.garsario.garsario.feature.devices.ui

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
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.devices.data.DeviceLinkRules
import ru.garsario.garsario.feature.devices.data.LinkedDevicesRepository
import ru.garsario.garsario.feature.devices.data.SessionInfo

/**
 * Привязанные устройства: список сессий и выход с любого устройства. Список грузится из
 * сети, но сохранённые сессии показываются сразу, пока список ещё не загружен.
 */
@HiltViewModel
class LinkedDevicesViewModel @Inject constructor(
    private val repo: LinkedDevicesRepository,
) : ViewModel() {

    /**
     * Failed appears only when nothing was ever loaded, because a network error keeps any list
     * already shown.
     */
    sealed interface State {
        data object Loading : State
        data class Loaded(val devices: List<SessionInfo>) : State
        data class Failed(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = _state.asStateFlow()

    /** Id сессий, по которым идёт отключение, — чтобы не слать повторно. */
    private val _revoking = MutableStateFlow<Set<String>>(emptySet())
    val revoking: StateFlow<Set<String>> = _revoking.asStateFlow()

    /**
     * Each message goes to a single collector, and sends are buffered while nothing collects.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    private var loadJob: Job? = null

    fun refresh() {
        // Новое обновление отменяет предыдущее.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Сначала показываем сохранённые сессии, затем догружаем по сети
            // и обновляем список.
            if (_state.value !is State.Loaded) {
                // An error reading saved sessions is ignored and loading goes on to the network.
                // The check above means a later refresh never swaps a shown list for cached data.
                runCatching { repo.savedSessions() }.getOrNull()
                    ?.let { _state.value = State.Loaded(DeviceLinkRules.linked(it)) }
            }
            try {
                _state.value = State.Loaded(DeviceLinkRules.linked(repo.sessions()))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A network error keeps the saved or earlier list and sets Failed only when the
                // screen has nothing to show.
                if (_state.value !is State.Loaded) _state.value = State.Failed(ApiErrors.message(e))
            }
        }
    }

    /** Отключить устройство-сессию. */
    fun revoke(session: SessionInfo) {
        // A second tap while the same session is still being revoked returns here without another
        // request.
        if (session.id in _revoking.value) return
        _revoking.update { it + session.id }
        viewModelScope.launch {
            try {
                repo.revoke(session.id)
                // Убираем с экрана сразу, а затем синхронизируем через refresh.
                _state.update { s ->
                    if (s is State.Loaded) State.Loaded(s.devices.filterNot { it.id == session.id })
                    else s
                }
                _messages.send("Вход на «${session.displayName}» завершён")
                refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _messages.send("Не удалось выйти: ${ApiErrors.message(e)}")
            } finally {
                // Runs on success, error or cancellation, so the id is freed and the session can
                // be revoked again.
                _revoking.update { it - session.id }
            }
        }
    }

    /**
     * trySend does not suspend, so this can be called outside a coroutine, and its result is
     * ignored.
     */
    fun showMessage(text: String) { _messages.trySend(text) }
}
