/*
 * Resets the statuses view model when the signed-in user id changes, and reloads the feed only for
 * a non-null user.
 */
package ru.garsario.garsario.feature.statuses.ui

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState
import ru.garsario.garsario.feature.statuses.data.StatusFeedState

internal class StatusesViewModelAuthCollector(
    private val model: StatusesViewModel,
) : FlowCollector<AuthState> {
    override suspend fun emit(state: AuthState) {
        val uid = state.user?.id
        // Repeat emissions for the same user, including null to null, change nothing.
        if (uid == model.owner) return
        model.owner = uid
        // A new epoch makes older deleteStatus calls skip their feed updates.
        model.epoch++
        model.closeViewer()
        model._feed.value = StatusFeedState(loading = false)
        model._ui.value = StatusesUiState()
        model.loadingMore = false
        model.pending?.let { model.media.drop(it.file) }
        model.pending = null
        if (uid != null) model.load(true)
    }
}
