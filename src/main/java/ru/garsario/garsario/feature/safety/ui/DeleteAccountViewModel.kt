/*
 * Runs account deletion for the delete screen. delete() checks the typed input with
 * DeleteAccountRules, marks the state as deleting, then calls the repository in the injected
 * scope. NotSupported and Failed reset deleting and set a flag or an error; success leaves the
 * state unchanged. urls re-exposes the repository's legal links flow.
 */
package ru.garsario.garsario.feature.safety.ui

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.safety.data.DeleteAccountRules
import ru.garsario.garsario.feature.safety.data.LegalUrls
import ru.garsario.garsario.feature.safety.data.SafetyRepository
import ru.garsario.garsario.feature.safety.data.SafetyResult

/**
 * Экран удаления аккаунта.
 *
 * Операция исполняется в [appScope], чтобы запрос пережил закрытие экрана.
 */
@HiltViewModel
class DeleteAccountViewModel @Inject constructor(
    private val safety: SafetyRepository,
    private val appScope: CoroutineScope,
) : ViewModel() {

    private val _state = MutableStateFlow(DeleteAccountState())
    val state: StateFlow<DeleteAccountState> = _state.asStateFlow()

    /** Юридические ссылки ([LegalUrls]) для этого экрана. */
    val urls: StateFlow<LegalUrls> = safety.legalUrls

    /** [input] — что набрал пользователь; проверка — в [DeleteAccountRules]. */
    fun delete(input: String) {
        // The deleting flag blocks a second request while one is running. After success it stays
        // true, so later calls return here.
        if (!DeleteAccountRules.canSubmit(input) || _state.value.deleting) return
        // Clearing error and notSupported hides the outcome of the previous attempt while the new
        // one runs.
        _state.update { it.copy(deleting = true, error = null, notSupported = false) }

        appScope.launch {
            when (val r = safety.deleteAccount()) {
                is SafetyResult.Ok -> {
                    // При успехе состояние не меняется.
                }
                // Resetting deleting lets the user submit again after NotSupported or Failed.
                SafetyResult.NotSupported -> _state.update {
                    it.copy(deleting = false, notSupported = true)
                }
                is SafetyResult.Failed -> _state.update {
                    it.copy(deleting = false, error = r.message)
                }
            }
        }
    }
}
