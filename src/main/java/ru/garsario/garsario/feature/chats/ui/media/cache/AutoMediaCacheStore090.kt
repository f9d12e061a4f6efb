/*
 * Routes automatic media by kind: photos use a Coil disk cache fetched on each call, voice uses
 * the chat player cache, and other kinds are unsupported. Both operations run on the IO
 * dispatcher.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import coil3.disk.DiskCache
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garsario.garsario.core.storage.MediaKind090

internal class AutoMediaCacheStore090(
    private val player: ChatPlayerCache,
    private val disk: () -> DiskCache?,
) : AutoMediaCache090 {
    override suspend fun contains(kind: MediaKind090, url: String, bytes: Long): Boolean =
        withContext(Dispatchers.IO) {
            when (kind) {
                // A photo counts as cached only when a snapshot exists and its data size equals
                // the given byte count; no cache or snapshot gives false.
                MediaKind090.Photo -> disk()?.let { cache ->
                    cache.openSnapshot(url)?.use {
                        cache.fileSystem.metadata(it.data).size == bytes
                    }
                } == true
                MediaKind090.Voice -> player.containsReceived090(url, bytes)
                else -> false
            }
        }

    override suspend fun store(
        kind: MediaKind090,
        url: String,
        file: File,
        fence: (() -> Unit) -> Boolean,
    ) {
        withContext(Dispatchers.IO) {
            when (kind) {
                MediaKind090.Photo -> {
                    // Unlike contains, a missing disk cache here throws rather than returning a
                    // result.
                    val cache = disk() ?: throw IOException("image_cache_unavailable")
                    seedReceivedImage090(cache, file, url, fence)
                }
                MediaKind090.Voice -> player.adoptReceived090(file, url, fence)
                else -> throw NonRetryableMedia090("unsupported_auto_media")
            }
        }
    }
}
