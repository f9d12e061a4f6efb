package ru.garsario.garsario.feature.statuses.ui

import java.util.concurrent.CancellationException

import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.data.StoryOwner114

internal suspend fun StatusesViewModel.toggleLike(
    item: StatusItem,
    owner: StoryOwner114?,
    generation: Long,
) {
    try {
        val isStory = item.audience != null
        val result = if (isStory) repo.storyLike114(item.id, checkNotNull(owner)) else repo.toggleLike(item.id)
        // The feed was reloaded meanwhile; this result is stale.
        if (generation != epoch) return
        // Both likes and likedByMe come from the server result, not from flipping the local values.
        patch(item.id) { it.copy(likes = result.likes, likedByMe = result.liked) }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        toast("Не вышло: ${StatusesViewModel.failText(error)}")
    }
}
