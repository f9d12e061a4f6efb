/*
 * Wraps one lazily created Media3 SimpleCache with an LRU evictor and a 200 MB budget, stored
 * under cacheDir/media_player. Reads go through one shared CacheDataSource.Factory. Video sources,
 * player builders and voice sources send http/https URIs through that factory and let other URIs
 * bypass the cache. Local files can be stored in the cache under a URL key: adopt does it in one
 * blocking CacheWriter pass, and adoptReceived090 does it span by span as a cancellable suspend
 * call, publishing each commit and the final length only through a caller-supplied fence.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import android.content.Context
import android.net.Uri

import androidx.media3.common.MediaItem
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.ContentMetadataMutations
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import ru.garsario.garsario.feature.chats.ui.media.view.CachedVideoDataSource

/**
 * Единый **байтовый** кэш медиа чатов поверх Media3 SimpleCache.
 *
 * Бюджет 200 МБ + LRU-выселение. Ровно ОДИН экземпляр на процесс: Media3 запрещает две
 * SimpleCache на один каталог.
 */
@Singleton
class ChatPlayerCache @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * The cache is built on first access, so the directory and database are opened only when a
     * source, builder or adopt call first needs them.
     */
    private val cache: SimpleCache by lazy {
        SimpleCache(
            File(context.cacheDir, DIR),
            LeastRecentlyUsedCacheEvictor(MAX_BYTES),
            StandaloneDatabaseProvider(context),
        )
    }

    /**
     * One factory is shared by the video, player and voice paths, so they all read and write the
     * same entries under the same keys.
     */
    private val cachedFactory: CacheDataSource.Factory by lazy {
        chatCacheDataSourceFactory(context, cache)
    }

    /**
     * Источник открытого видео, читающий через общий кэш.
     */
    internal fun videoDataSource(url: String): CachedVideoDataSource =
        CachedVideoDataSource(url, cachedFactory)

    /**
     * Builder для ExoPlayer: сетевые медиа ([uri] http/https) пишутся в кэш
     * через [cachedFactory], остальные идут мимо кэша.
     */
    fun playerBuilder(uri: String?): ExoPlayer.Builder {
        val builder = ExoPlayer.Builder(context)
        if (uri?.startsWith("http://") == true || uri?.startsWith("https://") == true) {
            builder.setMediaSourceFactory(DefaultMediaSourceFactory(cachedFactory))
        }
        return builder
    }

    /**
     * Источник голосового для ExoPlayer. Remote URL идёт через общий media-cache; device-local
     * файл — через обычный DefaultDataSource.
     */
    fun voiceSource(item: MediaItem): MediaSource {
        val uri = item.localConfiguration?.uri
        // A MediaItem with no localConfiguration yields a null URI here, so it falls through to
        // the plain DefaultDataSource.
        val upstream = if (uri?.scheme == "http" || uri?.scheme == "https") {
            cachedFactory
        } else {
            DefaultDataSource.Factory(context)
        }
        return DefaultMediaSourceFactory(upstream).createMediaSource(item)
    }

    /**
     * Кладёт байты [file] в SimpleCache под ключом [url], читая их через FileDataSource.
     */
    fun adopt(file: File, url: String) {
        // A downloading data source pulls bytes from the upstream FileDataSource and writes them
        // into the cache as it reads.
        val writer = CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(FileDataSource.Factory())
            .createDataSourceForDownloading()
        // The URI points at the local file, but the cache key is the URL. Later lookups by URL,
        // from players or containsReceived090, therefore find these bytes.
        val spec = DataSpec.Builder()
            .setUri(Uri.fromFile(file))
            .setKey(url)
            .build()
        // Блокирующая запись файла целиком.
        CacheWriter(writer, spec, null, null).cache()
    }

    /**
     * Returns true only if every byte in the range [0, bytes) is cached under url. Zero or
     * negative sizes return false without querying the cache.
     */
    internal fun containsReceived090(url: String, bytes: Long): Boolean =
        bytes > 0 && cache.isCached(url, 0L, bytes)

    /**
     * Копирует [file] (от 1 байта до 50 МБ) в кэш под ключом [url] по одному hole-span.
     * Каждый commit и итоговая длина публикуются только через [fence]; если он отказал —
     * CancellationException, незакоммиченный span удаляется.
     */
    internal suspend fun adoptReceived090(
        file: File,
        url: String,
        fence: (() -> Unit) -> Boolean,
    ) {
        val total = file.length()
        // Accepts sizes from 1 byte to 52,428,800 bytes. Anything outside that range throws
        // IllegalArgumentException before the file is opened.
        require(1L <= total && total <= 50L * 1024L * 1024L)
        RandomAccessFile(file, "r").use { source ->
            var position = 0L
            while (position < total) {
                currentCoroutineContext().ensureActive()
                // Does not wait for a lock. If another writer holds this range, the call returns
                // null and the copy fails with media_cache_busy.
                val hole = cache.startReadWriteNonBlocking(url, position, total - position)
                    ?: throw IOException("media_cache_busy")
                if (hole.isCached) {
                    // Skips an already cached span and caps the jump at total. Example: with total
                    // 10000 and a cached span covering 0–4095, position becomes 4096.
                    position = minOf(hole.position + hole.length, total)
                    continue
                }
                var target: File? = null
                var committed = false
                try {
                    // An open-ended hole has no cached data after it, so it takes the rest of the
                    // file. Otherwise the hole is clamped to the bytes left. Example: at position
                    // 4096 with a hole length of 8000, holeLength is 5904.
                    val holeLength = if (hole.isOpenEnded) {
                        total - position
                    } else {
                        minOf(hole.length, total - position)
                    }
                    target = cache.startFile(url, position, holeLength)
                    var remaining = holeLength
                    source.seek(position)
                    FileOutputStream(target).use { sink ->
                        val buffer = ByteArray(16 * 1024)
                        while (remaining > 0) {
                            currentCoroutineContext().ensureActive()
                            // Each read is at most 16384 bytes, so converting to Int cannot
                            // overflow.
                            val read = source.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                            // A short read means the file now has fewer bytes than the length
                            // measured at the start.
                            if (read <= 0) throw IOException("incomplete_media_cache_source")
                            sink.write(buffer, 0, read)
                            remaining -= read
                        }
                    }
                    currentCoroutineContext().ensureActive()
                    val written = checkNotNull(target)
                    // The fence runs the commit and reports whether it did. A false result aborts
                    // the copy as a cancellation, and the finally block discards the written span.
                    if (!fence { cache.commitFile(written, holeLength) })
                        throw CancellationException("retired_media_owner")
                    committed = true
                    position += holeLength
                } finally {
                    // On any exception or cancellation the uncommitted span file is deleted. The
                    // hole lock is always released so other readers and writers can proceed.
                    if (!committed) target?.delete()
                    cache.releaseHoleSpan(hole)
                }
            }
        }
        currentCoroutineContext().ensureActive()
        // The content length is set only after every span is committed, and also only through the
        // fence. An owner retired at this point gets a cancellation instead.
        if (!fence {
                cache.applyContentMetadataMutations(
                    url,
                    ContentMetadataMutations().also { ContentMetadataMutations.setContentLength(it, total) },
                )
            }) throw CancellationException("retired_media_owner")
    }

    private companion object {
        const val DIR = "media_player"
        const val MAX_BYTES = 200L * 1024L * 1024L
    }
}
