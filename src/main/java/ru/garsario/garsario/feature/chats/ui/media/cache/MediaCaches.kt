package ru.garsario.garsario.feature.chats.ui.media.cache

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.SimpleCache
import coil3.disk.DiskCache
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import okio.Buffer
import okio.buffer
import okio.source
import ru.garsario.garsario.core.net.originDataSource133

/**
 * Записывает байты [file] в редактор дискового кэша Coil по ключу [url] потоковым копированием
 * с проверкой отмены; [fence] получает действие commit и решает, сохранить запись (true) или
 * прервать её (false, тогда бросается [CancellationException]). Незафиксированная запись
 * отменяется.
 */
suspend fun seedReceivedImage090(disk: DiskCache, file: File, url: String, fence: (() -> Unit) -> Boolean) {
    // Unlike putImage, a busy entry here is reported as an error rather than skipped.
    val editor = disk.openEditor(url) ?: throw IOException("image_cache_busy")
    // Set only by the commit action passed to fence, so the finally block aborts on any exception,
    // cancellation or refusal.
    var committed = false
    try {
        disk.fileSystem.sink(editor.data).buffer().use { sink ->
            file.source().buffer().use { src ->
                val buf = Buffer()
                // копируем порциями, проверяя отмену корутины между ними
                while (true) {
                    coroutineContext.ensureActive()
                    // Reads at most 16 KiB per pass and returns -1 at the end of the file.
                    val read = src.read(buf, 16_384L)
                    if (read < 0L) break
                    sink.write(buf, read)
                }
            }
        }
        disk.fileSystem.sink(editor.metadata).buffer().use { /* пустые метаданные */ }
        // Last cancellation check, so a job cancelled after copying aborts instead of committing.
        coroutineContext.ensureActive()
        // If fence returns false without running the action, committed stays false and the entry
        // is aborted.
        if (!fence { editor.commit(); committed = true })
            throw CancellationException("retired_media_owner")
    } finally {
        if (!committed) editor.abort()
    }
}

/**
 * Фабрика источника данных видео чата: читает из [cache], недостающее берёт через
 * originDataSource133; при ошибке чтения кэша обращается к апстриму.
 */
@OptIn(UnstableApi::class)
fun chatCacheDataSourceFactory(
    context: Context,
    cache: SimpleCache,
): CacheDataSource.Factory {
    return CacheDataSource.Factory()
        .setCache(cache)
        .setUpstreamDataSourceFactory(originDataSource133(context))
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
}
