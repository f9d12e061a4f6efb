/*
 * Handles a tap on a status avatar. open publishes a pending state at once, then loads the
 * author's statuses through the per-account cache in a coroutine and moves to a chat, photo,
 * viewer or choice stage. Each open and dismiss bumps a request counter, so a load's results apply
 * only while its token and account still match.
 */
package ru.garsario.garsario.feature.statuses.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.statuses.ui.StatusAvatarStage093
import ru.garsario.garsario.feature.statuses.ui.StatusAvatarState093

class StatusAvatarController093(
    private val scope: CoroutineScope,
    private val account: () -> String?,
    private val fetch: suspend (String) -> List<StatusItem>,
    private val visible: (List<StatusItem>) -> List<StatusItem>,
    private val seen: (String) -> Set<String>,
) {
    private var job: Job? = null
    /**
     * Incremented by dismiss; open captures the new value as the token that identifies its load.
     */
    private var request = 0L
    private val lookup = StatusAvatarLookup093()
    private val mutableState = MutableStateFlow<StatusAvatarState093?>(null)
    val state: StateFlow<StatusAvatarState093?> = mutableState.asStateFlow()

    fun dismiss() {
        // Bumping before cancelling makes any result that races past cancellation fail the token
        // check.
        request++
        job?.cancel()
        mutableState.value = null
    }

    fun accountChanged(owner: String?) {
        dismiss()
        lookup.accountChanged(owner)
    }

    fun photo() {
        mutableState.update { it?.copy(stage = StatusAvatarStage093.Photo) }
    }

    fun statuses() {
        mutableState.update { it?.copy(stage = StatusAvatarStage093.Viewer) }
    }

    fun open(
        author: String?,
        title: String,
        avatarUrl: String?,
        eligible: Boolean,
        emptyPhoto: Boolean,
        onNone: () -> Unit,
        onError: () -> Unit,
    ) {
        dismiss()
        val owner = account()
        // Ineligible taps, no signed-in account or a blank author end synchronously through
        // onNone, with state left null.
        if (!eligible || owner == null || author.isNullOrBlank()) {
            onNone()
            return
        }
        val token = request
        mutableState.value = StatusAvatarState093(token, owner, title, avatarUrl)
        job = scope.launch {
            try {
                // Null means the account switched during the fetch, so the load ends without
                // touching state.
                val loaded = lookup.resolve(owner, author, fetch) ?: return@launch
                // Ignore results of a superseded request or of another account.
                if (request != token || account() != owner) return@launch
                when (val decision = statusAvatarDecision093(visible(loaded), seen(owner))) {
                    // With no visible statuses, emptyPhoto switches to the avatar photo instead of
                    // closing.
                    StatusAvatarDecision093.Chat -> if (emptyPhoto) photo() else {
                        mutableState.value = null
                        onNone()
                    }
                    is StatusAvatarDecision093.Viewer -> mutableState.update {
                        it?.copy(items = decision.items, stage = StatusAvatarStage093.Viewer)
                    }
                    is StatusAvatarDecision093.Choice -> mutableState.update {
                        it?.copy(items = decision.items, stage = StatusAvatarStage093.Choice)
                    }
                }
            } catch (cause: CancellationException) {
                // Rethrown so that cancellation from dismiss is never reported through onError.
                throw cause
            } catch (_: Exception) {
                if (request == token && account() == owner) {
                    mutableState.value = null
                    onError()
                }
            }
        }
    }
}
