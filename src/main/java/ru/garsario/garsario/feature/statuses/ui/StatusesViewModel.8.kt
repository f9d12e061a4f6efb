package ru.garsario.garsario.feature.statuses.ui

import androidx.lifecycle.ViewModel
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import retrofit2.HttpException
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.statuses.data.StatusFeedOps
import ru.garsario.garsario.feature.statuses.data.StatusFeedState
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.data.StatusesRepository
import ru.garsario.garsario.feature.statuses.data.StoryOwner114
import ru.garsario.garsario.feature.statuses.data.storyPublicationFailure123
import ru.garsario.garsario.feature.statuses.media.StatusMedia

/**
 * Общий VM статусов: сторис (лента + просмотр + комментарии).
 */
class StatusesViewModel(
    private val repo: StatusesRepository,
    private val media: StatusMedia,
) : ViewModel() {

    private val _feed = MutableStateFlow(StatusFeedState())
    private val _viewerItems = MutableStateFlow<List<StatusItem>>(emptyList())
    private val _ui = MutableStateFlow(StatusesUiState())

    private val _events = Channel<StatusesEvent>(Channel.BUFFERED)

    private var owner: String? = null
    private var epoch: Long = 0L

    private var pending: PendingPublish? = null
    private var cameraShot: File? = null

    private fun setBusy(b: StatusesBusy) = _ui.update { it.copy(busy = b) }

    // ── публикация фото ───
    /**
     * Публикует фото-сторис: загружает превью и оригинал, затем создаёт сторис.
     * Временные файлы удаляются в любом случае.
     */
    private suspend fun publishPhoto(p: PendingPublish.Photo, caption: String, audience: String, generation: Long, captured: StoryOwner114) {
        var thumb: File? = null
        setBusy(StatusesBusy.Uploading)
        try {
            checkPublication114(generation, captured)
            thumb = media.photoThumbnail(p.file)
            val thumbId = repo.uploadStory114(thumb, "thumb.jpg", "image/jpeg", captured)
            val mediaId = repo.uploadStory114(p.file, "photo.jpg", "image/jpeg", captured)
            val item = repo.createStory114(
                mediaId,
                "photo",
                thumbId,
                caption,
                5000L,
                audience,
                captured,
            )
            // Repeated after the network calls, so the feed is only changed if the check still
            // passes once the story exists.
            checkPublication114(generation, captured)
            _feed.update { it.copy(StatusFeedOps.prepend(it.items, item), false, null) }
            // The new item was prepended, so index 0 is the story just published.
            openFeedAt(0)
            toast("Фото опубликовано")
        } catch (ce: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating instead of being shown as a
            // failed publication.
            throw ce
        } catch (ex: Exception) {
            toast(storyPublicationFailure123(ex))
        } finally {
            // thumb stays null if thumbnail creation failed, so only files that were actually
            // created are dropped.
            if (thumb != null) media.drop(thumb)
            // The source file is always dropped, even on failure, so it cannot be published again.
            media.drop(p.file)
            // Занятость сбрасывается, только если эпоха не сменилась.
            if (generation == epoch) setBusy(StatusesBusy.Idle)
        }
    }

    /**
     * Обновляет счётчики своих сторис в ленте; ошибки молча игнорируются.
     */
    private suspend fun refreshOwnCounters() {
        val my = me?.id ?: return
        // Without own stories in the feed there are no counters to merge, so the network call is
        // skipped.
        if (_feed.value.items.none { it.mine }) return
        try {
            val captured = repo.storyOwner114(my)
            val fresh = repo.storiesByAuthor114(my, captured)
            _feed.update { it.copy(items = StatusFeedOps.mergeCounters(it.items, fresh)) }
        } catch (ce: CancellationException) {
            // Rethrown so cancellation is not swallowed with the other errors.
            throw ce
        } catch (_: Exception) {
            // Тихо проглатываем.
        }
    }

    private fun patch(id: String, change: (StatusItem) -> StatusItem) {
        _feed.update { it.copy(items = StatusFeedOps.patch(it.items, id, change)) }
        // Тот же патч — в снимке просмотра и в открытых комментариях.
        _viewerItems.update { StatusFeedOps.patch(it, id, change) }
        _ui.update { st ->
            val c = st.comments
            // Only the open comments item with the same id is patched; any other item stays as is.
            if (c != null && c.item.id == id) st.copy(comments = c.copy(item = change(c.item))) else st
        }
    }

    private fun toast(msg: String) {
        // trySend never suspends; if the buffer is full the toast is dropped.
        _events.trySend(StatusesEvent.Toast(msg))
    }

    /**
     * 29,360,128 bytes is 28 × 1,048,576.
     */
    private fun limitMb() = RuFormats.wholeMegabytes(29_360_128L)

    override fun onCleared() {
        // Files still waiting to be published or taken by the camera are removed with the view
        // model.
        pending?.let { media.drop(it.file) }
        media.drop(cameraShot)
    }

    companion object {
        fun failText(e: Throwable): String = ApiErrors.message(e)

        /**
         * Текст ошибки для действий с комментариями: 403, 404 и обрыв сети
         * получают свои тексты, остальное — [fallback].
         */
        fun commentError(e: Throwable, fallback: String): String = when (e) {
            is HttpException -> when (e.code()) {
                403 -> "Удалить может только автор комментария"
                404 -> "Кажется, этого уже нет"
                else -> fallback
            }
            is IOException -> "Нет интернета. Проверьте связь и попробуйте ещё раз"
            else -> fallback
        }
    }
}
