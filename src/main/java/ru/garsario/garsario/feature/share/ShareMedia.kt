package ru.garsario.garsario.feature.share

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.prep.ImagePrep
import ru.garsario.garsario.feature.chats.ui.media.prep.Media3VideoCompressor
import ru.garsario.garsario.feature.chats.ui.media.prep.MediaPrepFiles
import ru.garsario.garsario.feature.chats.ui.media.prep.VideoCompressLock
import ru.garsario.garsario.feature.chats.ui.media.prep.VideoInput
import ru.garsario.garsario.feature.chats.ui.media.prep.VideoPreparer
import ru.garsario.garsario.feature.chats.ui.media.prep.probeVideo

/**
 * Подготовка вложений, пришедших через шеринг: копирование входящих потоков
 * во временные файлы и превращение их в [Attachment].
 */
class ShareMedia(private val context: Context) {
    /** Копирует все входящие потоки во временные файлы. Слишком большие
     *  документы попадают в [ShareCopy] как отвергнутые, сбои копирования
     *  только подсчитываются. */
    suspend fun copyAll(streams: List<SharedStream>): ShareCopy =
        withContext(Dispatchers.IO) {
            // Failure to clean old temp files is ignored so it never blocks the new copy.
            runCatching { files.cleanupOld() }
            val items = mutableListOf<ShareItem>()
            val excluded = mutableListOf<Pair<String, Long>>()
            var failed = 0
            // Each stream is handled on its own. One failing or oversized stream does not stop the
            // rest.
            streams.forEach { stream ->
                val info = runCatching { files.info(stream.uri) }.getOrNull()
                // Заявленный MIME вида «…/*» не годится: тогда MIME берётся
                // по имени файла, а в крайнем случае — от самого потока.
                val declared = info?.mime?.takeIf { !it.endsWith("/*") }
                val mime = declared
                    ?: MediaRules.mimeFromName(info?.name)
                    ?: stream.mime
                val kind = ShareIntentParser.kindOf(mime)
                val name = info?.name
                val size = info?.size
                // Документ, который заведомо больше лимита, отсекается ещё
                // до копирования.
                if (kind == SharedKind.File && size != null && size > MAX_ATTACH_BYTES) {
                    excluded += (name ?: "Файл") to size
                    return@forEach
                }
                // Расширение — из реального имени если есть, иначе по MIME.
                val ext = name?.substringAfterLast('.', "")
                    ?.takeIf { it.isNotBlank() && it.length <= 5 }
                    ?: MediaRules.extensionForMime(mime)
                    ?: "bin"
                // Only documents get a byte ceiling during the copy. Images and videos are copied
                // whole because they are compressed later.
                val ceiling = if (kind == SharedKind.File) MAX_ATTACH_BYTES else null
                try {
                    val file = files.copyToTemp(stream.uri, ext, ceiling)
                    items += ShareItem(file, name, mime, kind)
                } catch (e: CancellationException) {
                    // Cancellation must propagate rather than be counted as a failed copy.
                    // Coroutine cancellation uses this same class, so the catch order matters: the
                    // generic Exception branch below would otherwise swallow it.
                    throw e
                } catch (e: MediaPrepFiles.TooBigException) {
                    // This catches documents whose size was unknown or understated beforehand. It
                    // reports the byte count from the exception instead of the declared size.
                    excluded += (name ?: "Файл") to e.bytes
                } catch (e: Exception) {
                    failed++
                }
            }
            ShareCopy(items, excluded, failed)
        }

    /** Подготавливает скопированный файл к отправке и возвращает [Attachment].
     *  Если файл отправить нельзя, бросает [ShareRejected] с сообщением для
     *  пользователя. */
    @Throws(ShareRejected::class)
    suspend fun prepare(item: ShareItem, onProgress: (Float) -> Unit): Attachment {
        val now = System.currentTimeMillis()
        return when (item.kind) {
            SharedKind.Image -> preparePhoto(item, now)
            SharedKind.Video -> prepareVideo(item, now, onProgress)
            SharedKind.File -> {
                val name = MediaRules.fileName(item.originalName, item.mime, now)
                local(item.file, name, MediaRules.Kind.File, item.mime)
            }
        }
    }

    /** Фото перекодируется в WEBP; GIF отправляется как есть. */
    private suspend fun preparePhoto(item: ShareItem, now: Long): Attachment {
        val name = item.originalName ?: "без имени"
        // GIF не перекодируем, только проверяем размер.
        if (item.mime.equals("image/gif", ignoreCase = true)) {
            // The range also rejects a zero-length file, which is what length() returns for a
            // missing file.
            if (item.file.length() !in 1..MAX_ATTACH_BYTES) {
                throw ShareRejected("GIF «$name» тяжелее 23 МБ — отправить не получится.")
            }
            return local(
                item.file,
                MediaRules.photoName(item.originalName, now, "gif"),
                MediaRules.Kind.Image,
                "image/gif",
            )
        }
        // Любой сбой сжатия, кроме отмены, означает отправку исходника.
        val dest = files.newTemp("photo", "webp")
        val ok = withContext(Dispatchers.Default) {
            try {
                ImagePrep.prepare({ FileInputStream(item.file) }, dest)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            } catch (e: OutOfMemoryError) {
                false
            }
        }
        if (ok) {
            return local(dest, MediaRules.photoName(item.originalName, now),
                MediaRules.Kind.Image, "image/webp")
        }
        // Remove the partial or empty WEBP before falling back to the source file.
        dest.delete()
        // Сжать не удалось — шлём исходник, если он укладывается в лимит.
        if (item.file.length() !in 1..MAX_ATTACH_BYTES) {
            throw ShareRejected("Фото «$name» не удалось подготовить.")
        }
        return local(
            item.file,
            item.originalName ?: item.file.name,
            MediaRules.Kind.Image,
            item.mime,
        )
    }

    /** Видео при необходимости сжимается; если и после сжатия оно больше
     *  лимита, бросается [ShareRejected]. */
    @Throws(ShareRejected::class)
    private suspend fun prepareVideo(
        item: ShareItem,
        now: Long,
        onProgress: (Float) -> Unit,
    ): Attachment {
        // Сжатие видео идёт по одному за раз: ждём, пока освободится общий лок.
        while (!VideoCompressLock.tryAcquire()) delay(500)
        // The lock is taken outside the try, so the finally releases it only when it was actually
        // acquired.
        try {
            val preparer = VideoPreparer(Media3VideoCompressor(context), { files.newTemp("video", "mp4") })
            val dest = VideoInput.Local(item.file)
            // The preparer reports progress as 0..100, while onProgress expects 0..1.
            val prepared = preparer.prepare(
                dest,
                item.file.length(),
                true,
                { onProgress(it / 100f) },
            )
            val (sendFile, compressed) = when (prepared) {
                is VideoPreparer.Result.AsIs -> item.file to false
                is VideoPreparer.Result.Compressed -> prepared.file to true
                is VideoPreparer.Result.TooHeavy ->
                    throw ShareRejected(
                        "Видео слишком большое: даже после сжатия около " +
                            "${mb(prepared.bytes)} МБ, а можно до " +
                            "23 МБ.",
                    )
            }
            // Длительность берётся из итогового файла.
            val meta = withContext(Dispatchers.IO) {
                // Duration is probed from the file actually sent, which may be the compressed one.
                probeVideo(context, VideoInput.Local(sendFile))
            }
            val name = MediaRules.videoName(item.originalName, compressed, item.mime, now)
            // После сжатия контейнер всегда mp4; иначе — исходный MIME или MIME по имени.
            val contentType = when {
                compressed -> "video/mp4"
                else -> item.mime ?: MediaRules.mimeFromName(name)
            }
            return local(sendFile, name, MediaRules.Kind.Video, contentType)
                .copy(durationMs = meta.durationMs)
        } finally {
            // Released on every path, including the TooHeavy rejection and cancellation, so other
            // video jobs do not wait forever.
            VideoCompressLock.release()
        }
    }

    /**
     * sizeBytes is null when the file is empty or missing rather than reporting 0.
     */
    private fun local(file: File, name: String, kind: MediaRules.Kind, mime: String?) =
        Attachment(
            kind = kind.key,
            url = "file://${file.path}",
            name = name,
            size = file.length().takeIf { it > 0 },
            mime = mime,
        )

    /** Удаляет временные файлы по указанным путям, игнорируя ошибки. */
    fun drop(paths: Collection<String>) {
        // Errors are ignored so that one undeletable path does not stop deleting the others.
        paths.forEach { runCatching { File(it).delete() } }
    }

    val files = MediaPrepFiles(context)

    companion object {
        /** Предельный размер вложения: 23 МБ. */
        private const val MAX_ATTACH_BYTES = 24_117_248L

        // Locale.ROOT guarantees a dot to replace, so the result always uses a comma: 24,117,248
        // bytes gives "23,0".
        fun mb(bytes: Long): String =
            String.format(Locale.ROOT, "%.1f", bytes / 1024.0 / 1024.0).replace('.', ',')
    }
}
