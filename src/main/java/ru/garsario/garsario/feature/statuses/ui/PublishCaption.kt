/*
 * Checks that a story draft can still be published, then hands it to the photo or video publisher.
 * The checks run in order: audience, owner, story access, contact sync for the contacts audience,
 * then generation and request id. On an ordinary failure the draft file is dropped, unless the
 * same generation, owner and request are still current. In that case the draft becomes pending
 * again, with its caption, audience and error kept for a retry.
 */
package ru.garsario.garsario.feature.statuses.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

import ru.garsario.garsario.feature.statuses.data.StoryContract114
import ru.garsario.garsario.feature.statuses.data.StoryOwner114
import ru.garsario.garsario.feature.statuses.data.storyPublicationFailure123

internal suspend fun StatusesViewModel.publishCaption(
    audience: String,
    requestOwner: StoryOwner114?,
    generation: Long,
    requestId: String,
    publish: PendingPublish,
    caption: String,
) {
    runCatching {
        StoryContract114.audience(audience)
        val owner = checkNotNull(requestOwner)
        repo.requireStories114(owner)
        if (audience == "contacts") (storyContacts ?: error("Контакты историй недоступны")).sync(owner, true)
        checkPublication114(generation, requestOwner)
        // A newer caption request means this draft was replaced, so the case is treated as a
        // cancellation.
        if (_ui.value.captionRequest123 != requestId) throw CancellationException("story_draft_replaced")
    }.onSuccess {
        _ui.update { it.copy(captionError123 = null) }
        when (publish) {
            is PendingPublish.Video -> publishVideo(publish, caption, audience, generation, checkNotNull(requestOwner))
            is PendingPublish.Photo -> publishPhoto(publish, caption, audience, generation, checkNotNull(requestOwner))
        }
    }.onFailure { failure ->
        if (failure is CancellationException) {
            // Cancellation drops the file and rethrows, so the coroutine still sees it.
            media.drop(publish.file)
            throw failure
        }
        // Throwables that are not an Exception, such as an Error, are rethrown untouched.
        if (failure !is Exception) throw failure
        if (generation != epoch || requestOwner == null) {
            media.drop(publish.file)
            if (generation == epoch && owner == requestOwner?.userId) toast("Подготовка истории прервана. Попробуйте ещё раз.")
            return@onFailure
        }
        // The draft is kept for a retry only while the same owner and request are still current.
        if (runCatching { repo.storyOwner114(owner) }.getOrNull() != requestOwner || _ui.value.captionRequest123 != requestId) {
            media.drop(publish.file)
            if (owner == requestOwner.userId) toast("Подготовка истории прервана. Попробуйте ещё раз.")
            return@onFailure
        }
        val message = storyPublicationFailure123(failure)
        pending = publish
        _ui.update { it.copy(captionForPhoto = publish is PendingPublish.Photo, captionDraft123 = caption, captionAudience123 = audience, captionError123 = message) }
        toast(message)
    }
}
