package ru.garsario.garsario.feature.profile.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.users.data.UsersRepository

@HiltViewModel
class SecurityViewModel @Inject constructor(
    private val auth: AuthRepository,
    private val users: UsersRepository,
    private val appScope: CoroutineScope,
) : ViewModel() {

    /** Текущий логин пользователя (пустая строка, если его нет). */
    val login: StateFlow<String> = auth.state
        .map { it.user?.login ?: "" }
        .stateIn(viewModelScope, SharingStarted.Eagerly, auth.state.value.user?.login ?: "")

    /** Состояние списка сессий. [] сам по себе не «пусто, а загрузка» — есть sealed-состояние. */
    sealed interface Sessions {
        data object Loading : Sessions
        data class Loaded(val rows: List<SessionRow>) : Sessions
        data class Failed(val message: String) : Sessions
    }

    private val _sessions = MutableStateFlow<Sessions>(Sessions.Loading)
    val sessions = _sessions.asStateFlow()

    /**
     * Buffered, so messages sent while nothing collects are held until the screen collects them;
     * each message reaches one collector.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages = _messages.receiveAsFlow()

    /** Уже идущая загрузка; повторный вызов отменяет её. */
    private var loadJob: Job? = null

    init {
        loadSessions()
    }

    /**
     * Загружает список сессий: сначала, если на экране ещё нет загруженного списка, показывает
     * сохранённый, затем запрашивает свежий с сервера.
     *
     * [afterChange]: список на экране устарел — он сбрасывается в загрузку, а сохранённый не
     * используется.
     */
    fun loadSessions(afterChange: Boolean = false) {
        // Only the latest load may write the state, so an older, slower response cannot overwrite
        // a newer one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // После изменения показанный список устарел — сбрасываем на спиннер.
            if (afterChange) _sessions.value = Sessions.Loading
            // Мгновенный первый кадр из сохранённого списка — только если на экране ещё нет
            // загруженного списка.
            val cached = if (afterChange || _sessions.value is Sessions.Loaded) {
                null
            } else {
                // An unreadable saved list yields null, and the load goes straight to the network.
                runCatching { users.savedSessions()?.map { SessionRow.fromJson(it) } }.getOrNull()
            }
            if (cached != null) _sessions.value = Sessions.Loaded(cached)
            // Спиннер только когда показать нечего.
            if (_sessions.value !is Sessions.Loaded) _sessions.value = Sessions.Loading

            // A network error produces Failed only when no loaded list is on screen, whether
            // cached or from an earlier load.
            _sessions.value = try {
                Sessions.Loaded(users.sessions().map { SessionRow.fromJson(it) })
            } catch (e: CancellationException) {
                // Cancellation must pass through: line 64 cancels the previous load, and catching
                // it here would turn that into a Failed state.
                throw e
            } catch (e: Exception) {
                // Сеть упала, но список уже на экране — оставляем его.
                if (_sessions.value is Sessions.Loaded) return@launch
                Sessions.Failed("Ошибка: ${ApiErrors.message(e)}")
            }
        }
    }

    fun changeLogin(login: String) {
        viewModelScope.launch {
            try {
                // Surrounding spaces are dropped before sending, so " name " is sent as "name".
                users.changeLogin(login.trim())
                _messages.send("Логин изменён")
            } catch (e: Exception) {
                _messages.send("Ошибка: логин занят или некорректен")
            }
        }
    }

    fun changePassword(current: String, next: String) {
        if (next.length < MIN_PASSWORD) {
            // Called outside a coroutine, so trySend is used; with a 5-character password no
            // request is sent.
            _messages.trySend("Новый пароль минимум $MIN_PASSWORD символов")
            return
        }
        // Запускается в appScope, чтобы пережить закрытие экрана.
        appScope.launch {
            // Ошибка с HTTP-статусом считается неверным текущим паролем.
            try {
                users.changePassword(current, next)
            } catch (e: Exception) {
                // Any error with an HTTP status is shown as a wrong current password; errors
                // without a status show their own text.
                val revokedOur = if (ApiErrors.status(e) != null) {
                    "Текущий пароль неверен"
                } else {
                    ApiErrors.message(e)
                }
                _messages.send(revokedOur)
                return@launch
            }
            // Перелогин новым паролем: по телефону, иначе по логину.
            val identifier = auth.state.value.user?.let {
                    it.phone?.takeIf(String::isNotBlank) ?: it.login?.takeIf(String::isNotBlank)
                }

            // auth.login runs only when a non-blank phone or login exists.
            val relogged = identifier != null && auth.login(identifier, next)
            // Runs both when re-login failed and when it was never tried.
            if (!relogged) auth.clearError()
            _messages.send(
                if (relogged) "Пароль изменён"
                else "Пароль изменён. Возможно, потребуется повторный вход.",
            )
            // Список сессий после смены пароля мог измениться.
            loadSessions(afterChange = true)
        }
    }

    /** Завершает все сессии и перезагружает список. */
    fun revokeAll() {
        viewModelScope.launch {
            try {
                users.revokeAllSessions()
                _messages.send("Все сессии завершены. Возможно, потребуется повторный вход.")
            } catch (e: Exception) {
                _messages.send("Ошибка: ${ApiErrors.message(e)}")
            }
            // Список после завершения сессий устарел — перезагружаем.
            loadSessions(afterChange = true)
        }
    }

    private companion object {
        const val MIN_PASSWORD = 6
    }
}
