/*
 * Backs the contact name source setting by republishing the alias state from ContactAliases080 and
 * adding its own busy flag and a user message. Refresh and selection go through
 * ContactNameSourceActions080, which is given lambdas to read the flag, owner and selectability
 * from here and to report busy changes into mutableBusy. Messages after a selection are shown only
 * while the captured owner is still signed in.
 */
package ru.garsario.garsario.feature.settings.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.contacts.data.ContactAliasUiState080
import ru.garsario.garsario.feature.contacts.data.ContactAliases080

@HiltViewModel
class ContactNameSourceViewModel080 @Inject constructor(
    private val auth: AuthRepository,
    private val aliases: ContactAliases080,
) : ViewModel() {
    val state: StateFlow<ContactAliasUiState080> = aliases.state
    /**
     * Set only through the onBusy callback; while it is true, selectConfirmed returns without
     * launching anything.
     */
    private val mutableBusy = MutableStateFlow(false)
    val operationBusy: StateFlow<Boolean> = mutableBusy.asStateFlow()
    private val mutableMessage = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = mutableMessage.asStateFlow()
    val enabled: Boolean get() = aliases.enabled
    /**
     * canSelect holds only when the feature is on, permission is granted, a source is chosen,
     * nothing is busy and this phone isn't already the source.
     */
    private val actions = ContactNameSourceActions080(
        enabled = { enabled },
        owner = ::owner,
        canSelect = {
            val current = state.value
            current.enabled &&
                current.hasPermission &&
                current.sourceSelected &&
                !current.busy &&
                !current.isCurrentSource
        },
        refreshOwner = { requestedOwner -> aliases.refresh(requestedOwner) },
        selectOwner = { requestedOwner -> aliases.selectSource(requestedOwner) },
        onBusy = { busy -> mutableBusy.value = busy },
    )

    /**
     * Null unless the auth status is Authenticated, so a signed-out user never equals a captured
     * owner.
     */
    private fun owner(): String? =
        auth.state.value.takeIf { it.status == AuthStatus.Authenticated }?.user?.id

    fun refresh() {
        if (!enabled) return
        viewModelScope.launch {
            try {
                actions.refresh()
            } catch (throwable: CancellationException) {
                // Cancellation is rethrown so a cancelled scope ends the job instead of showing
                // the failure message.
                throw throwable
            } catch (throwable: Exception) {
                mutableMessage.value = "Не удалось обновить состояние. Попробуйте позже."
            }
        }
    }

    // Owner captured when the confirmation is shown; the result message is only
    // applied if the same owner is still signed in after the change.
    fun confirmationOwner(): String? = actions.confirmationOwner()

    fun selectConfirmed(capturedOwner: String) {
        // Rejects a stale confirmation: the signed-in account must still match the captured one,
        // and no operation may be running.
        if (!enabled || owner() != capturedOwner || mutableBusy.value) return
        viewModelScope.launch {
            try {
                val selected = actions.selectConfirmed(capturedOwner)
                // Checked again after the suspend call, since the user may have signed out or
                // switched accounts in the meantime.
                if (owner() == capturedOwner) {
                    mutableMessage.value = if (selected) {
                        "Этот телефон выбран источником имён."
                    } else {
                        "Источник не изменён. Обновите состояние и попробуйте снова."
                    }
                }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                if (owner() == capturedOwner) {
                    mutableMessage.value = "Не удалось изменить источник. Попробуйте позже."
                }
            }
        }
    }
}
