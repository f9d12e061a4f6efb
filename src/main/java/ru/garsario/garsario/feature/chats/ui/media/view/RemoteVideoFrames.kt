package ru.garsario.garsario.feature.chats.ui.media.view

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.util.LruCache
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import ru.garsario.garsario.feature.chats.ui.media.cache.CacheTrim
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache

/**
 * Стоп-кадры для серверных видео. Тяжёлый путь выполняется один раз на url: декодим один кадр,
 * пишем его в дисковый кэш, дальше кадр отдаётся из памяти или с диска.
 *
 * Источник байт — [ChatPlayerCache]: его источник данных передаётся в
 * MediaMetadataRetriever.setDataSource(MediaDataSource).
 */
@Singleton
class RemoteVideoFrames @Inject constructor(
    @ApplicationContext private val context: Context,
    private val playerCache: ChatPlayerCache,
) {
    // [file] == null: кадр не получен или битый (повтор через [RETRY_MS]).
    // [durationMs] хранится отдельно, в .txt рядом с кадром.
    data class Frame(val file: File?, val durationMs: Long?)

    private val memory = LruCache<String, Frame>(200)
    // url → момент последней неудачи; повтор не раньше чем через [RETRY_MS].
    private val failedAt = LruCache<String, Long>(200)
    private val dir: File
        get() = File(context.cacheDir, DIR).apply { mkdirs() }
    // Не более 2 одновременных тяжёлых извлечений (MediaMetadataRetriever + сеть).
    private val limiter = Semaphore(2)

    fun cached(url: String): Frame? = memory.get(url)

    /** Быстрый дисковый путь (без MMR/сети) — мгновенный первый кадр до fallback-декода. */
    suspend fun cachedOnDisk(url: String): Frame? = withContext(Dispatchers.IO) { diskFrame(url) }

    private fun diskFrame(url: String): Frame? {
        val base = File(context.cacheDir, DIR)
        val name = sha1(url)
        val jpg = File(base, "$name.jpg")
        if (!jpg.isFile || jpg.length() <= 0L) return null
        val duration = try {
            File(base, "$name.txt").takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull()
        } catch (_: Exception) {
            null
        }
        CacheTrim.touch(jpg)
        return Frame(jpg, duration).also {
            memory.put(url, it)
            failedAt.remove(url)
        }
    }

    /** Кадр для [url]; если извлечь не вышло (битый файл/кодек), у кадра file == null.
     * Повтор не чаще [RETRY_MS]. */
    suspend fun get(url: String): Frame? {
        memory[url]?.let { return it }
        cachedOnDisk(url)?.let { return it }
        return withContext(Dispatchers.IO) {
            limiter.withPermit {
                // Повторная проверка памяти и диска под `limiter`: кадр мог появиться, пока ждали
                // разрешения. Первая проверка сделана без ожидания, чтобы быстрый путь не вставал в очередь.
                memory[url] ?: diskFrame(url) ?: run {
                    // Inside the retry window this returns an empty frame without calling load,
                    // and failedAt keeps the original time.
                    failedAt[url]?.let { last -> if (System.currentTimeMillis() - last < RETRY_MS) return@withPermit Frame(null, null) }
                    val frame = load(url)
                    // Only a result with neither a file nor a duration counts as a failure. A
                    // duration-only frame goes into memory and is returned from there, with no
                    // retry, until the LRU evicts it.
                    if (frame.file == null && frame.durationMs == null) failedAt.put(url, System.currentTimeMillis())
                    else { memory.put(url, frame); failedAt.remove(url) }
                    frame
                }
            }
        }
    }

    private fun load(url: String): Frame {
        val name = sha1(url)
        val jpg = File(dir, "$name.jpg")
        val meta = File(dir, "$name.txt")
        return try {
            playerCache.videoDataSource(url).use { source ->
                extract(jpg, meta) { it.setDataSource(source) }
            }
        } catch (_: Exception) {
            Frame(null, null)
        }
    }

    /** Локальный файл загрузки — сразу, без скачивания. */
    fun seed(url: String, file: File) {
        // This uses the same name as load, so a later get finds the frame on disk. It runs on the
        // caller's thread, outside limiter.
        val name = sha1(url)
        extract(File(dir, "$name.jpg"), File(dir, "$name.txt")) { it.setDataSource(file.path) }
            .takeIf { it.file != null }?.let { memory.put(url, it) }
    }

    private fun extract(jpg: File, meta: File, source: (MediaMetadataRetriever) -> Unit): Frame {
        val mmr = MediaMetadataRetriever()
        return try {
            source(mmr)
            val duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.takeIf { it > 0 }
            // Clips shorter than 2 s are sampled at 0. Longer ones are sampled at 1 s (1_000_000
            // µs) and fall back to 0 if that fails. For example, 1500 ms gives 0 and 5000 ms gives
            // 1 s.
            val bitmap = frame(mmr, if (duration != null && duration < 2_000) 0 else 1_000_000)
                ?: frame(mmr, 0)
            // The duration is written before the bitmap check, so a .txt can exist with no .jpg.
            // diskFrame ignores it in that case.
            duration?.let { meta.writeText(it.toString()) }
            if (bitmap == null) return Frame(null, duration)
            try {
                jpg.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 70, it) }
            } finally {
                bitmap.recycle()
            }
            // The files just written are protected so that trimming to MAX_BYTES (50 MiB) cannot
            // delete them.
            CacheTrim.trim(dir, MAX_BYTES, keep = setOf(jpg, meta))
            Frame(jpg, duration)
        } catch (_: Exception) {
            // A truncated jpg with a non-zero length would pass the diskFrame check, so it is
            // removed here.
            jpg.delete()
            Frame(null, null)
        } finally {
            try {
                // The retriever is released on every path. A failure during release is swallowed
                // so the frame already built is still returned.
                mmr.release()
            } catch (_: Exception) {
            }
        }
    }

    /** Кадр в пределах [MAX_SIDE]. API 27+ масштабирует нативно, ниже — ручной downscale. */
    private fun frame(mmr: MediaMetadataRetriever, atUs: Long): Bitmap? {
        return try {
            if (Build.VERSION.SDK_INT >= 27) {
                mmr.getScaledFrameAtTime(atUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, MAX_SIDE, MAX_SIDE)
            } else {
                mmr.getFrameAtTime(atUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.downscale()
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun android.graphics.Bitmap.downscale(): android.graphics.Bitmap {
        val side = maxOf(width, height)
        if (side <= MAX_SIDE) return this
        // For example, 1920×1080 gives a scale of 0.25, which produces 480×270.
        val scale = MAX_SIDE.toFloat() / side
        return Bitmap.createScaledBitmap(this, (width * scale).toInt().coerceAtLeast(1), (height * scale).toInt().coerceAtLeast(1), true)
            .also { if (it !== this) recycle() }
    }

    /**
     * This gives 40 hex characters, which are always valid as a file name.
     */
    private fun sha1(text: String): String =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        const val DIR = "media_video_frames"
        const val MAX_BYTES = 50 * 1024 * 1024L
        const val MAX_SIDE = 480
        const val RETRY_MS = 60_000L // минута до повторной попытки для url, который не смог дать кадр
    }
}
