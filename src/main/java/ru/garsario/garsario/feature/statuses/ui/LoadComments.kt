/*
 * Shows saved comments for an item without an audience, then replaces them with a freshly loaded
 * list. Results and failures apply only while generation still equals epoch, and an error message
 * is sent only when no saved comments were shown.
 */
package ru.garsario.garsario.feature.statuses.ui

import java.util.concurrent.CancellationException

import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.data.StoryOwner114

internal suspend fun StatusesViewModel.loadComments(item: StatusItem, captured: StoryOwner114?, generation: Long) {
    var shown = false
    // Saved comments are shown while the fresh list loads.
    val saved = runCatching { if (item.audience == null) repo.savedComments(item.id) else null }.getOrNull().orEmpty()
    if (saved.isNotEmpty()) {
        shown = true
        // Saved comments fill the state only while it is still empty, so a list that is already
        // present is not overwritten.
        updateComments(item.id) { state -> if (state.items.isEmpty()) state.copy(loading = false, items = saved) else state }
    }

    try {
        val loaded = if (item.audience == null) {
            repo.comments(item.id)
        } else {
            // Items with an audience need the captured owner; a null owner makes checkNotNull
            // throw, which is handled as a failure below.
            repo.storyComments114(item.id, checkNotNull(captured))
        }
        if (generation != epoch) return
        updateComments(item.id) { state -> state.copy(loading = false, items = loaded) }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (throwable: Exception) {
        // A failure from an older generation is discarded.
        if (generation != epoch) return
        updateComments(item.id) { state -> state.copy(loading = false) }
        if (!shown) _commentEvents.trySend(CommentsEvent.Message(StatusesViewModel.commentError(throwable, "Не получилось загрузить комментарии")))
    }
}
