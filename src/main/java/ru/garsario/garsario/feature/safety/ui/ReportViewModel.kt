/*
 * Runs the report dialog as a small state machine held in step. start opens the reason choice.
 * submit sends the report, then moves to Done or back to Choosing with an error. block may block
 * the author and then returns to Idle. Texts from blocking go out once through messages, and
 * hidden exposes the keys of reported content.
 */
package ru.garsario.garsario.feature.safety.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.safety.data.ReportReason
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportedContent
import ru.garsario.garsario.feature.safety.data.SafetyRepository
import ru.garsario.garsario.feature.safety.data.SafetyResult

/**
 * ViewModel кнопки «Пожаловаться»: отправляет жалобу и блокировку через
 * [SafetyRepository] и хранит только состояние диалога.
 */
@HiltViewModel
class ReportViewModel @Inject constructor(
    private val safety: SafetyRepository,
    reported: ReportedContent,
    private val auth: AuthRepository,
) : ViewModel() {

    /** Ключи контента, на который пожаловались, — для скрытия в UI. */
    val hidden: StateFlow<Set<String>> = reported.keys

    /** ID текущего пользователя — для решения, можно ли блокировать автора. */
    val myId: String? get() = auth.state.value.user?.id

    private val _step = MutableStateFlow<ReportStep>(ReportStep.Idle)
    val step: StateFlow<ReportStep> = _step.asStateFlow()

    /**
     * Buffered so that send inside block rarely suspends; receiveAsFlow hands each message to one
     * collector and does not replay it to later ones.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    fun start(target: ReportTarget) { _step.value = ReportStep.Choosing(target) }

    fun dismiss() {
        val current = _step.value
        // Busy means a request is running; for example, Choosing with sending = true keeps the
        // dialog open until submit writes its result.
        val busy = (current is ReportStep.Choosing && current.sending) ||
            (current is ReportStep.Done && current.blocking)
        // во время запроса диалог не закрываем
        if (!busy) _step.value = ReportStep.Idle
    }

    fun submit(reason: ReportReason, comment: String) {
        val current = _step.value as? ReportStep.Choosing ?: return
        if (current.sending) return
        // Setting sending before the coroutine starts makes a repeated tap return early, and
        // clearing error removes the old text while sending.
        _step.value = current.copy(sending = true, error = null)
        viewModelScope.launch {
            when (val r = safety.report(current.target, reason, comment)) {
                is SafetyResult.Ok -> {
                    val me = myId
                    // Blocking is offered only for a known author who is not the current user;
                    // short-circuiting skips safety.canBlock() otherwise, and a null myId lets any
                    // non-null author through.
                    val canBlock = current.target.authorId != null &&
                        current.target.authorId != me &&
                        safety.canBlock()
                    _step.value = ReportStep.Done(current.target, canBlock)
                }
                // Both failures keep the reason choice open with sending reset, so the user can
                // retry.
                SafetyResult.NotSupported -> _step.value = current.copy(
                    sending = false,
                    error = "Жалобы заработают после обновления сервера. Попробуйте позже.",
                )
                is SafetyResult.Failed -> _step.value = current.copy(
                    sending = false,
                    error = "Не отправилось: ${r.message}",
                )
            }
        }
    }

    /** Заблокировать автора из шага [ReportStep.Done] и закрыть цепочку. */
    fun block() {
        val current = _step.value as? ReportStep.Done ?: return
        val authorId = current.target.authorId ?: return
        // Same double-tap guard as in submit; without an author id the step simply stays Done.
        if (current.blocking) return
        _step.value = current.copy(blocking = true)
        viewModelScope.launch {
            val name = current.target.authorName?.takeIf { it.isNotBlank() } ?: "Пользователь"
            when (val r = safety.block(authorId)) {
                is SafetyResult.Ok ->
                    _messages.send("$name заблокирован(а): сообщения и звонки от него(неё) не придут")
                SafetyResult.NotSupported ->
                    _messages.send("Блокировка появится после обновления сервера")
                is SafetyResult.Failed ->
                    _messages.send("Не удалось заблокировать: ${r.message}")
            }
            // Every outcome closes the chain, after its message is already queued.
            _step.update { ReportStep.Idle }
        }
    }
}
