package ru.garsario.garsario.feature.devices.scan

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.devices.data.ConfirmResult
import ru.garsario.garsario.feature.devices.data.DeviceLinkRules
import ru.garsario.garsario.feature.devices.data.LinkedDevicesRepository
import ru.garsario.garsario.feature.devices.data.ScannedCode

/**
 * Экран сканирования QR HEON со смартфона.
 */
@HiltViewModel
class LinkScanViewModel(private val confirm: suspend (String) -> ConfirmResult) : ViewModel() {

    /**
     * Adapts the repository to the function-typed primary constructor, so the confirm step can be
     * any suspend function returning ConfirmResult.
     */
    @Inject
    constructor(repo: LinkedDevicesRepository) : this(repo::confirm)

    /** Разовые события экрану, которые нельзя хранить в [State]. */
    sealed interface Event {
        /** Короткая обратная связь — вибрация. */
        data object Vibrate : Event

        /** Успешный вход: показать [message] и выйти со сканера. */
        data class Finish(val message: String) : Event
    }

    sealed interface State {
        /** Камера работает. [hint] — короткая подсказка под видоискателем, когда
         *  пришёл кадр, но это не HEON QR или прочитанный код устарел. */
        data class Scanning(val hint: String? = null) : State

        /** Код отправлен, ждём ConfirmResult. */
        data object Confirming : State

        /** Устройство привязано; [deviceName] может быть null, если имя неизвестно. */
        data class Done(val deviceName: String?) : State

        /** Сбой с понятным [message]. [canRetry]=true — тот же код можно отправить снова
         * без пересканирования. */
        data class Failed(val message: String, val canRetry: Boolean) : State
    }

    private val _state = MutableStateFlow<State>(State.Scanning())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Buffered, so events sent while nobody collects wait instead of being lost; receiveAsFlow
     * hands each event to only one collector.
     */
    private val _events = Channel<Event>(Channel.BUFFERED)
    val events: Flow<Event> = _events.receiveAsFlow()

    /** QR-коды, которые уже отправлены на подтверждение. Повторные кадры того же кода
     * не отправляются снова; при сбое с возможностью повтора код отсюда убирается. */
    private val sent = HashSet<String>()

    /** Последний код, отправленный на подтверждение. Retry отправляет именно его, не текущий
     * кадр камеры. */
    private var lastQr: String? = null

    /** Автоочистка подсказки; прошлая снимается, чтобы новая не гасла раньше времени. */
    private var hintJob: Job? = null

    /** Кадр из CameraX. Здесь и дедупликация: один код не шлём дважды. */
    fun onScanned(raw: String) {
        // Frames keep arriving while confirming or on the result screen; they are ignored rather
        // than queued.
        if (_state.value !is State.Scanning) return // уже подтверждаем/готово/ошибка
        when (val code = DeviceLinkRules.parse(raw)) {
            ScannedCode.Foreign -> showHint("Это не код HEON")
            is ScannedCode.Link -> {
                // A code stays in sent after a non-retryable failure, so rescanning it after
                // scanAgain shows this hint instead of resending.
                if (code.qr in sent) {
                    showHint("Код устарел — обновите его на компьютере") // не спамим сервер
                } else {
                    send(code.qr)
                }
            }
        }
    }

    /** Ручной повтор. Берёт последний отправленный QR, а не следующий кадр камеры.
     * Разрешён только для сбоя, который допускает повтор. */
    fun retry() {
        // Retry resends the remembered code, so it needs no fresh camera frame.
        val qr = lastQr ?: return
        val failed = _state.value as? State.Failed ?: return
        if (!failed.canRetry) return
        send(qr)
    }

    /** Вернуться к сканированию после ошибки. */
    fun scanAgain() {
        if (_state.value !is State.Failed) return
        _state.value = State.Scanning()
    }

    private fun send(qr: String) {
        // Recorded before the request starts, so a duplicate frame is already deduplicated while
        // confirming.
        sent += qr
        lastQr = qr
        // Stops a pending hint clear from firing later, after scanAgain has returned to Scanning.
        hintJob?.cancel()
        _state.value = State.Confirming
        viewModelScope.launch {
            when (val r = confirm(qr)) {
                is ConfirmResult.Failed -> {
                    // Повторяемый сбой: тот же QR можно отправить снова.
                    if (r.retryable) sent -= qr
                    _state.value = State.Failed(r.message, r.retryable)
                    // Failures return here, so only a successful link vibrates and finishes.
                    return@launch
                }
                is ConfirmResult.Linked -> _state.value = State.Done(r.deviceName)
            }
            _events.send(Event.Vibrate)
            delay(DONE_PAUSE_MS) // дать показать экран «Готово»
            _events.send(Event.Finish(DONE_TEXT))
        }
    }

    private fun showHint(text: String) {
        // Hints are shown only while scanning; confirming and result screens keep their state.
        val scanning = _state.value as? State.Scanning ?: return
        // Skips writing an equal state; the timer below still restarts, so each repeated frame
        // keeps the hint visible another 2.5 s.
        if (scanning.hint != text) {
            _state.value = State.Scanning(text)
        }
        hintJob?.cancel()
        hintJob = viewModelScope.launch {
            delay(HINT_MS)
            // Clears only if still scanning, so a state reached meanwhile is not overwritten.
            if (_state.value is State.Scanning) _state.value = State.Scanning()
        }
    }

    companion object {
        /** Сколько показывать экран «Готово» перед выходом. */
        private const val DONE_PAUSE_MS = 1_200L
        private const val HINT_MS = 2_500L
        const val DONE_TEXT = "Готово: вход выполнен на компьютере"
    }
}
