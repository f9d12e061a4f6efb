/*
 * Deletes a story or status comment through the repository. If the feed generation is still
 * current, it drops the comment from the cached list and syncs the item's comment count. Otherwise
 * it reports failures as a comment message.
 */
package ru.garsario.garsario.feature.statuses.ui

import java.util.concurrent.CancellationException

import ru.garsario.garsario.feature.statuses.data.StatusComment
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.data.StoryOwner114

internal suspend fun StatusesViewModel.removeComment(
    item: StatusItem,
    comment: StatusComment,
    owner: StoryOwner114?,
    generation: Long,
    itemId: String,
) {
    try {
        val isStory = item.audience != null
        // A story with no owner makes checkNotNull throw, and that error is reported as a failure
        // message.
        if (isStory) repo.removeStoryComment114(comment.id, checkNotNull(owner)) else repo.removeComment(comment.id)
        // The feed was reloaded meanwhile; this result is stale.
        if (generation != epoch) {
            return
        }
        var remaining = 0
        updateComments(itemId) { current ->
            val updated = current.items.filterNot { it.id == comment.id }
            // The count is the filtered size, not a decrement: removing one of 3 gives 2, and an
            // absent id leaves 3.
            current.copy(items = updated).also { remaining = it.items.size }
        }
        patch(itemId) { it.copy(comments = remaining) }
    } catch (error: CancellationException) {
        // This is rethrown so that cancelling the coroutine never shows an error message.
        throw error
    } catch (error: Exception) {
        // A failure from an older generation is discarded.
        if (generation != epoch) return
        _commentEvents.trySend(
            CommentsEvent.Message(
                StatusesViewModel.commentError(error, "Не получилось удалить, попробуйте ещё раз"),
            ),
        )
    }
}
