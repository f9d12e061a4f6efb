package ru.garsario.garsario.feature.chats.data

import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.core.runtime.ResumableUploader
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache

@Singleton
class ChatOutbox @Inject constructor(
    private val api: ChatsApi,
    private val files: OutboxFiles,
    private val progress: UploadProgress,
    private val failures: OutboxFailures,
    private val sentMedia: SentMediaCache,
    private val scope: CoroutineScope,
    private val resumable: ResumableUploader?,
    private val voiceSentCache103: ChatPlayerCache?,
) : SessionHooks {
    /** Текущая аутентификация на момент операции с локальными данными. */
    class AccountGuard(
        val owner: String?,
        val senderName: String,
        val epoch: Long,
        val commit: EpochCommitOpenHelper084.CapturedEpoch?,
        private val current: () -> Boolean,
    ) : () -> Boolean {
        /**
         * Being a function lets the guard be passed wherever a plain `() -> Boolean` check is
         * expected.
         */
        override fun invoke(): Boolean = current()
    }

    /** Локальные файлы отправленных медиа переходят в кэш: голосовые — в кэш плеера,
     *  изображения и видео — в кэш отправленного. */
    private suspend fun adoptSent(local: List<Attachment>, uploaded: List<Attachment>, current: AccountGuard) {
        // Pairing is by index, so lists of different length would pair the wrong files; nothing is
        // cached then.
        if (local.size != uploaded.size) return
        local.zip(uploaded).forEach { (pending, sent) ->
            val path = pending.localPath ?: return@forEach
            // Without a server URL there is no cache key.
            if (sent.isLocal || sent.url.isEmpty()) return@forEach
            if (sent.kind != "image" && sent.kind != "video" && sent.kind != "audio") return@forEach
            try {
                withContext(Dispatchers.IO) {
                    requireAccount(current)
                    if (sent.kind == "audio") {
                        val key = AppConfig.mediaUrl(sent.url)
                        if (key != null) {
                            voiceSentCache103?.adoptReceived090(File(path), key) {
                                mutateCurrent084(current, it)
                                true
                            }
                        }
                    } else {
                        sentMedia.adopt(File(path), sent)
                    }
                    // A second check after the file work catches an account switch that happened
                    // during it.
                    requireAccount(current)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops; other caching errors are
                // only logged and never fail the send.
                throw e
            } catch (e: Exception) {
                Log.w("XionOutbox", "кэш отправленного: ${e.message}")
            }
        }
    }

    /** Загрузить локальный файл во вложение. Для голосового [size] локального файла
     *  переходит в загруженное вложение, если файл не менялся за время загрузки. */
    private suspend fun upload(
        path: String,
        a: Attachment,
        current: () -> Boolean,
        expectedSession: RequestSessionEpoch,
    ): Attachment {
        requireAccount(current)
        val file = File(path)
        // Length is taken before upload so it can be compared afterwards. 4096 before and 4096
        // after keeps size 4096; any change, or a length of 0, leaves size null.
        val localForwardSize = if (a.kind == "audio") file.length().takeIf { it > 0L } else null
        val fileName = a.name ?: file.name
        val mime = a.mime ?: guessMime(file.name)
        val mediaType = mime?.toMediaTypeOrNull()
        val part = MultipartBody.Part.createFormData(
            "file", fileName,
            ProgressRequestBody(file.asRequestBody(mediaType)) { sent, total ->
                if (current()) progress.report(a.url, sent, total)
            },
        )
        val partMime = mime ?: "application/octet-stream"
        // локальный url служит устойчивым ключом прогресса до появления ссылки сервера.
        val res = try {
            // A missing resumable uploader or a null result from it falls back to a plain
            // multipart upload.
            resumable?.upload(file, fileName, partMime, onProgress = { sent, total ->
                if (current()) progress.report(a.url, sent, total)
            }) { requireAccount(current); api.upload(part, expectedSession) } ?: api.upload(part, expectedSession)
        } catch (e: Exception) {
            // Progress is cleared only while the same account is current; the error is still
            // rethrown.
            if (current()) progress.clear(a.url)
            throw e
        }
        requireAccount(current)
        // Размер сохраняется, только если файл не изменился за время загрузки.
        return uploadedAttachment(
            if (a.kind == "audio") a.copy(size = localForwardSize?.takeIf { it == file.length() }) else a,
            res,
        )
    }

}
