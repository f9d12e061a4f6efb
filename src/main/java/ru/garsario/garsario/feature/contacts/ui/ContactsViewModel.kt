package ru.garsario.garsario.feature.contacts.ui

import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.contacts.data.ContactActions
import ru.garsario.garsario.feature.contacts.data.ContactsRepository
import ru.garsario.garsario.feature.contacts.data.MatchedContact

/** Contacts screen model: the scan logic comes from the shared [ContactsScanViewModel]; this adds
 *  audio/video calls gated by a call-permission check. */
@HiltViewModel
class ContactsViewModel @Inject constructor(
    repo: ContactsRepository,
    actions: ContactActions,
) : ContactsScanViewModel(repo, actions) {

    // Call held by [holdCall]; consumed once by [onCallPermissions].
    private var pendingCall: Pair<MatchedContact, Boolean>? = null

    // ── Voice / video calls ─

    /** Stashes a call to be resumed via [onCallPermissions]. */
    fun holdCall(c: MatchedContact, video: Boolean) { pendingCall = c to video }

    /** Resume a held call once the permission request resolves. */
    fun onCallPermissions(granted: Boolean) {
        val pc = pendingCall ?: return
        // Cleared before acting, so a repeated permission result cannot start the same call twice.
        // A result with no held call is ignored.
        pendingCall = null
        val (c, v) = pc
        // The second value is the video flag, so the denial message mentions the camera only for
        // video calls.
        if (granted) call(c, v) else viewModelScope.launch { say(if (v) "Нужен доступ к микрофону/камере" else "Нужен доступ к микрофону") }
    }

    fun call(c: MatchedContact, video: Boolean) { act { actions.call(c, video) } }
}
