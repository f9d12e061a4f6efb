/*
 * Decides whether the user must accept the current terms before going further. On creation it
 * loads the legal metadata and the user profile, then publishes the result, the version and the
 * URLs through `state`. `accept` needs that version to be loaded first, and it sends that version
 * to the server. `logout` marks the state and hands sign-out to an application-wide scope.
 */
package ru.garsario.garsario.feature.safety.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.safety.data.SafetyRepository
import ru.garsario.garsario.feature.safety.data.SafetyResult
import ru.garsario.garsario.feature.safety.data.TermsRules

/**
 * Держит флаг «принятие условий обязательно»: сравнивает принятую пользователем
 * версию условий с актуальной версией из legalMeta. Проверяет при создании.
 */
@HiltViewModel
class TermsGateViewModel @Inject constructor(
    private val safety: SafetyRepository,
    private val auth: AuthRepository,
    private val appScope: CoroutineScope,
) : ViewModel() {

    private val _state = MutableStateFlow(TermsGateState())
    val state = _state.asStateFlow()

    init { check() }

    private fun check() {
        viewModelScope.launch {
            val meta = safety.legalMeta() ?: return@launch
            // A fresh profile is preferred, with the cached auth user as fallback; if both are
            // null, the state keeps its defaults and no gate is shown.
            val me = safety.freshMe() ?: auth.state.value.user ?: return@launch
            _state.update {
                it.copy(
                    required = TermsRules.required(me.termsAcceptedVersion, meta.termsVersion),
                    version = meta.termsVersion,
                    urls = meta.urls,
                )
            }
        }
    }

    fun accept() {
        // Until `check` has stored a version there is nothing to accept, so the call is ignored.
        val version = _state.value.version ?: return
        // Prevents a second request while one is in flight.
        if (_state.value.accepting) return
        _state.update { it.copy(accepting = true, error = null) }
        viewModelScope.launch {
            // Any result other than `Failed` is treated as success and lifts the requirement.
            when (val r = safety.acceptTerms(version)) {
                is SafetyResult.Failed -> _state.update {
                    it.copy(accepting = false, error = "Не получилось: ${r.message}")
                }
                else -> _state.update {
                    it.copy(accepting = false, required = false)
                }
            }
        }
    }

    /** Выйти из этого аккаунта, чтобы войти под другим. */
    fun logout() {
        if (_state.value.loggingOut) return
        _state.update { it.copy(loggingOut = true) }
        // Launched on `appScope`, so the sign-out is not cancelled when this view model is
        // cleared.
        appScope.launch { auth.logout() }
    }
}
