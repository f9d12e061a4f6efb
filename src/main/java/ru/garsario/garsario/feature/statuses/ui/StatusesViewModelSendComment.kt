package ru.garsario.garsario.feature.statuses.ui

import java.util.concurrent.CancellationException

import ru.garsario.garsario.feature.statuses.data.StoryOwner114

internal suspend fun StatusesViewModel.sendComment(
    state: CommentsState,
    itemId: String,
    text: String,
    owner: StoryOwner114?,
    generation: Long,
) {
    try {
        val isStory = state.item.audience != null
        val added = if (isStory) repo.addStoryComment114(itemId, text, checkNotNull(owner)) else repo.addComment(itemId, text)
        // The feed was reloaded meanwhile; this result is stale.
        if (generation != epoch) {
            return
        }
        var total = 0
        // The total is read from the list after the append, so the feed counter matches the
        // comments sheet.
        updateComments(itemId) { current ->
            val updated = current.items + added
            current.copy(items = updated).also { total = it.items.size }
        }
        patch(itemId) { it.copy(comments = total) }
        // Emitted only on success. Failures emit a Message instead.
        _commentEvents.trySend(CommentsEvent.Sent)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A failure from an older generation is discarded.
        if (generation != epoch) return
        _commentEvents.trySend(
            CommentsEvent.Message(
                StatusesViewModel.commentError(error, "Комментарий не отправился, попробуйте ещё раз"),
            ),
        )
    } finally {
        // Also runs on the stale-generation return and on failure, so sending is always cleared.
        updateComments(itemId) { it.copy(sending = false) }
    }
}
