/*
 * Builds the account-end screen's state. It maps the auth repository's state to the end notice and
 * message, and passes the safety repository's legal links through unchanged. Dismissal goes back
 * to the auth repository. The mapped flow is shared eagerly in viewModelScope, so it collects from
 * creation until the view model is cleared.
 */
package ru.garsario.garsario.feature.safety.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.safety.data.LegalUrls
import ru.garsario.garsario.feature.safety.data.SafetyRepository

/**
 * The stateIn seed reads auth.state.value, so the first value already holds the current notice and
 * message rather than an empty AccountEndUi.
 */
@HiltViewModel
class AccountEndViewModel @Inject constructor(
    private val auth: AuthRepository,
    safety: SafetyRepository,
) : ViewModel() {

    /** The end-of-account facts the repository is holding for this terminal state. */
    val end: StateFlow<AccountEndUi> = auth.state
        .map { AccountEndUi(notice = it.endNotice, message = it.endMessage) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, AccountEndUi(auth.state.value.endNotice, auth.state.value.endMessage))

    /** The legal links ([LegalUrls]) provided by [SafetyRepository]. */
    val urls: StateFlow<LegalUrls> = safety.legalUrls

    /** Clear the terminal notice. */
    fun dismiss() = auth.dismissEndNotice()
}
