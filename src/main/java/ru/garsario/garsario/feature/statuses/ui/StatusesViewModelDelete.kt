/*
 * Deletes a status on the server, then removes it from the feed and the viewer, and closes the
 * viewer once it is empty. Items with an audience go through removeStory114, and all others go
 * through remove.
 */
package ru.garsario.garsario.feature.statuses.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update
import ru.garsario.garsario.feature.statuses.data.StatusFeedOps
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.data.StoryOwner114

internal suspend fun deleteStatus(
    item: StatusItem,
    model: StatusesViewModel,
    owner: StoryOwner114?,
    generation: Long,
) {
    try {
        // A null owner makes checkNotNull throw, and that ends in the failure toast below.
        if (item.audience != null) model.repo.removeStory114(item.id, checkNotNull(owner))
        else model.repo.remove(item.id)
        // generation is the caller's snapshot of epoch, and a mismatch means the user changed
        // while the request ran.
        if (generation != model.epoch) return
        model._feed.update { it.copy(items = StatusFeedOps.remove(it.items, item.id)) }
        model._viewerItems.update { StatusFeedOps.remove(it, item.id) }
        if (model._viewerItems.value.isEmpty()) model.closeViewer() else model._ui.update {
            it.copy(page = StatusFeedOps.clampPage(it.page, model._viewerItems.value.size))
        }
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        model.toast("Не удалось удалить: ${StatusesViewModel.failText(cause)}")
    }
}
