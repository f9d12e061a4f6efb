package ru.garsario.garsario.feature.statuses.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.statuses.data.StatusFeedOps
import ru.garsario.garsario.feature.statuses.data.StatusFeedState
import ru.garsario.garsario.feature.statuses.data.StatusesRepository
import ru.garsario.garsario.feature.statuses.data.StoryOwner114
import ru.garsario.garsario.feature.statuses.data.storyPublicationFailure123
import ru.garsario.garsario.feature.statuses.media.CompressLevel
import ru.garsario.garsario.feature.statuses.media.StatusMedia
import ru.garsario.garsario.feature.statuses.media.StatusVideoCompressor

class StatusesViewModel(
    private val repo: StatusesRepository,
    private val media: StatusMedia,
    private val compressor: StatusVideoCompressor,
) : ViewModel() {

    private var epoch: Long = 0L
    private var owner: String? = null
    private val _feed = MutableStateFlow(StatusFeedState())

    suspend fun publishVideo(
        p: PendingPublish.Video, caption: String, audience: String,
        generation: Long,
        captured: ru.garsario.garsario.feature.statuses.data.StoryOwner114,
    ) {
        setBusy(StatusesBusy.Uploading)
        // Локальные файлы ролика (оригинал, каждое сжатие, превью) удаляем
        // по выходу.
        val temps = mutableListOf(p.file)
        try {
            // Сжимаем ТЕКУЩИЙ файл по уровням, пока ролик не влезет в лимит;
            // ошибка сжатия — идём дальше с тем, что есть.
            var file = p.file
            var bytes = p.sizeBytes
            toast("Сжимаем ролик…")
            for (level in CompressLevel.entries) {
                // Each level compresses the previous level's output, not the original. A failure
                // stops the loop and keeps the last file that was produced.
                val next = try { compressor.compress(file, level) } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    Log.i("XionStatuses", "сжатие не вышло: ${e.javaClass.simpleName}"); break
                }
                temps.add(next)
                file = next
                bytes = next.length()
                // The limit is 28 MiB: 28 × 1,048,576 = 29,360,128 bytes. The loop stops at the
                // first level whose output fits.
                if (bytes <= 29360128L) break
            }
            // Returning here still runs finally, so the temporary files are dropped and busy is
            // reset.
            if (bytes > 29360128L) {
                toast("Ролик слишком большой (${RuFormats.megabytesOneDecimal(bytes)} МБ из ${limitMb()} МБ). Снимите покороче.")
                return
            }
            // Кадр-превью для ленты. Любая ошибка — публикуем без превью.
            var thumbId: String? = null
            try {
                val thumb = media.videoThumbnail(file)
                if (thumb != null) {
                    // The thumbnail is added to temps before the upload, so it is dropped even if
                    // the upload fails.
                    temps.add(thumb)
                    checkPublication114(generation, captured)
                    thumbId = repo.uploadStory114(
                        thumb, "thumb.jpg", "image/jpeg", captured,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed thumbnail never fails the publish. The video goes out without one.
                thumbId = null
            }
            checkPublication114(generation, captured)
            val mediaId = repo.uploadStory114(
                file, "status.mp4", "video/mp4", captured,
            )
            val item = repo.createStory114(
                mediaId, "video", thumbId, caption,
                p.durationMs, audience, captured,
            )
            // Re-checked after the network calls because generation or owner may have changed
            // while suspended.
            checkPublication114(generation, captured)
            // Добавляем опубликованный ролик в начало ленты.
            _feed.update { it.copy(items = StatusFeedOps.prepend(it.items, item), false, null) }
            openFeedAt(0)
            toast("Ролик опубликован")
        } catch (e: CancellationException) {
            // Отмену пробрасываем; finally снимет busy.
            throw e
        } catch (e: Exception) {
            toast(e.storyPublicationFailure123())
        } finally {
            temps.forEach { media.drop(it) }
            // Сброс busy только если поколение всё ещё наше.
            if (generation == epoch) setBusy(StatusesBusy.Idle)
        }
    }

}
