package ru.garsario.garsario.feature.statuses.ui

import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.statuses.data.StatusesRepository
import ru.garsario.garsario.feature.statuses.data.StoryOwner114
import ru.garsario.garsario.feature.statuses.media.StatusMedia

class StatusesViewModel(
    private val repo: StatusesRepository,
    private val media: StatusMedia,
) : ViewModel() {

    private val _ui = MutableStateFlow(StatusesUiState())
    /** Файл, который ждёт подписи перед публикацией. */
    private var pending: PendingPublish? = null
    /** Куда камера пишет кадр — один файл на съёмку. */
    private var cameraShot: File? = null
    /** Поколение сессии публикации; публикация с прежней сессии отменяется. */
    private var epoch: Long = 0L
    private var owner: String? = null

    /** Удаляет прошлый кадр, заводит пустой файл под снимок камеры и отдаёт на него URI. */
    fun cameraPhotoTarget(): Uri {
        // Only one camera file lives at a time: the previous target is deleted before a new one is
        // created.
        media.drop(cameraShot)
        val file = media.newFile("shot", "jpg")
        cameraShot = file
        return media.shareableUri(file)
    }

    /** Камера вернула кадр: пустой выбрасываем, иначе готовим его к публикации. */
    fun onCameraPhoto() {
        val shot = cameraShot ?: return
        // Cleared first so a repeated callback finds nothing and returns early.
        cameraShot = null
        // A missing or zero-length file means the camera saved no frame.
        if (!shot.exists() || shot.length() == 0L) { media.drop(shot); return }
        viewModelScope.launch { acceptPhoto(shot) }
    }

    /** Камеру открыть не удалось — убираем заготовленный файл и сообщаем об этом. */
    fun onCameraPhotoFailed() {
        media.drop(cameraShot)
        cameraShot = null
        toast("Не удалось включить камеру. Возможно, её занял звонок или другое приложение. Закройте его и попробуйте снова.")
    }

    /** Фото из галереи копируем в кеш и готовим так же, как снимок камеры. */
    fun onGalleryPhoto(uri: Uri?) {
        uri?.let { viewModelScope.launch { copyPicked(it, "jpg")?.let { acceptPhoto(it) } } }
    }

    /** Подпись введена — публикуем ожидающий файл; caption == null означает отмену, и файл выбрасывается. */
    fun onCaption(caption: String?, audience: String = "contacts") {
        val doc = pending ?: return
        // Read before the state changes below, so the publish carries the id of the request being
        // answered.
        val requestId123 = _ui.value.captionRequest123
        // Cleared before launching, so a second call for the same file returns at the null check.
        pending = null
        _ui.update { it.copy(captionForPhoto = null) }
        if (caption == null) {
            media.drop(doc.file)
            _ui.update { it.copy(captionRequest123 = null, captionDraft = "", captionRationale111 = null) }
            return
        }
        // The epoch and owner are captured now; `checkPublication114` compares them before and
        // after sending.
        val publication116 = epoch
        // If the owner lookup throws, this is null and `!!` fails inside the try, giving the
        // failure toast.
        val owner118 = runCatching { repo.storyOwner114(owner) }.getOrNull()
        viewModelScope.launch {
            try {
                checkPublication114(publication116, owner118!!)
                if (doc is PendingPublish.Video) {
                    repo.sendVideoStory(
                        doc.file, caption = caption,
                        generation = publication116,
                        storyAudience111 = audience,
                        storyAudienceRequestId123 = requestId123,
                    )
                } else {
                    repo.sendPhotoStory(
                        file = doc.file, caption = caption,
                        generation = publication116,
                        storyAudience111 = audience,
                        storyAudienceRequestId123 = requestId123,
                    )
                }
                // Checked again after sending, so no success toast is shown once the session has
                // changed.
                checkPublication114(publication116, owner118)
                toast(if (doc is PendingPublish.Video) "История с видео выложена" else "История выложена")
            } catch (e: CancellationException) {
                // Сессия публикации сменилась — результат для прежнего аккаунта не показываем.
            } catch (e: Exception) {
                toast("Не удалось выложить")
            } finally {
                // The file is deleted on every outcome: success, failure or cancellation.
                media.drop(doc.file)
            }
        }
    }

    fun say(text: String) = toast(text)

    private suspend fun copyPicked(uri: Uri, fallbackExt: String): File? {
        setBusy(StatusesBusy.Preparing)
        return try {
            media.copyToCache(uri, "pick", fallbackExt)
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than reported; `finally` still resets the busy
            // state.
            throw e
        } catch (e: Exception) {
            Log.i("XionStatuses", "файл из галереи не открылся: " + e.javaClass.simpleName)
            toast("Не удалось выложить: файл не открывается")
            null
        } finally {
            setBusy(StatusesBusy.Idle)
        }
    }

    private suspend fun acceptVideo(file: File) {
        setBusy(StatusesBusy.Preparing)
        // The size is read before the file can be deleted below.
        val size = file.length()
        val durationMs = media.videoInfo(file)?.durationMs
        setBusy(StatusesBusy.Idle)
        // The limit is 32 000 ms, while the message says 30 seconds. A null duration passes the
        // check.
        if (durationMs != null && durationMs > 32_000L) {
            toast("Ролик длиннее 30 секунд — обрежьте и попробуйте снова")
            media.drop(file)
            return
        }
        replacePending(PendingPublish.Video(file, size, durationMs))
    }

    private suspend fun acceptPhoto(src: File) {
        setBusy(StatusesBusy.Preparing)
        // Если подготовка не удалась, публикуем исходный файл.
        val file = try {
            media.preparePhoto(src)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.i("XionStatuses", "фото не подготовилось: " + e.javaClass.simpleName)
            src
        }
        // When preparation failed, `file` is `src` and must be kept.
        if (file != src) media.drop(src)
        setBusy(StatusesBusy.Idle)
        val length = file.length()
        // 29_360_128 bytes = 28 × 1 048 576.
        if (length > 29_360_128L) {
            toast("Фото тяжелее " + limitMb() + " МБ (" + RuFormats.megabytesOneDecimal(length) + " МБ)")
            media.drop(file)
            return
        }
        replacePending(PendingPublish.Photo(file))
    }

    /** Ставит новый файл в ожидание подписи, выбрасывая прежний, и открывает подпись с новым запросом. */
    private fun replacePending(p: PendingPublish) {
        // The earlier file is deleted so it is never orphaned.
        pending?.let { media.drop(it.file) }
        pending = p
        // A fresh request id makes late permission answers for older requests fail the check in
        // `captionPermissionResult123`.
        _ui.update {
            it.copy(
                captionForPhoto = p is PendingPublish.Photo,
                captionRequest123 = UUID.randomUUID().toString(),
                captionDraft = "",
                captionAudience111 = "contacts",
                captionRationale111 = null,
            )
        }
    }

    /** Ответ на запрос доступа к контактам; учитывается только для текущего запроса подписи. */
    fun captionPermissionResult123(requestId: String?, caption: String, granted: Boolean) {
        // Answers count only for the current request while a file is still pending.
        if (requestId != null && requestId == _ui.value.captionRequest123 && pending != null) {
            if (granted) {
                onCaption(caption, "contacts")
                return
            }
            // On denial the typed caption is kept and the rationale is shown.
            _ui.update {
                it.copy(
                    captionDraft = caption,
                    captionAudience111 = "contacts",
                    captionRationale111 = "Для историй контактам разрешите HEON доступ к контактам телефона.",
                )
            }
        }
    }

    /** Бросает CancellationException, если поколение, аккаунт или владелец истории сменились. */
    private fun checkPublication114(generation: Long, captured: StoryOwner114) {
        // All three must match. An exception from the owner lookup gives null, which counts as a
        // change.
        if (epoch == generation && owner == captured.userId &&
            runCatching { repo.storyOwner114(owner) }.getOrNull() == captured
        ) {
            return
        }
        throw CancellationException("Сессия публикации изменилась")
    }
}
