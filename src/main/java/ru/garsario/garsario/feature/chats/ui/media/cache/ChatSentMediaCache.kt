/*
 * Copies a just-uploaded local file into the media caches under its server media URL, so later
 * loads of that URL can be served from cache. adopt drops missing or empty files and URLs that
 * mediaUrl cannot resolve, then branches on the attachment kind: images go into Coil's disk cache,
 * videos go to the player cache and then to the frame store.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import android.content.Context
import coil3.SingletonImageLoader
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import okio.buffer
import okio.source
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.SentMediaCache
import ru.garsario.garsario.feature.chats.ui.media.view.RemoteVideoFrames

/**
 * Переносит отправленный файл в кэши медиа по его URL: изображения — в дисковый кэш Coil,
 * видео — в кэш плеера и в [RemoteVideoFrames].
 */
@Singleton
class ChatSentMediaCache @Inject constructor(
    @ApplicationContext private val context: Context,
    private val player: ChatPlayerCache,
    private val frames: RemoteVideoFrames,
) : SentMediaCache {

    override suspend fun adopt(file: File, uploaded: Attachment) {
        // A missing or zero-length file would only create an empty cache entry, so nothing is
        // stored.
        if (!file.exists() || file.length() == 0L) return
        val url = AppConfig.mediaUrl(uploaded.url) ?: return
        // Kinds other than "image" and "video" are ignored.
        when (uploaded.kind) {
            "image" -> putImage(file, url)
            "video" -> {
                player.adopt(file, url)
                frames.seed(url, file)
            }
        }
    }

    private fun putImage(file: File, url: String) {
        // If the image loader has no disk cache, the image is silently not cached.
        val disk = SingletonImageLoader.get(context).diskCache ?: return
        val editor = disk.openEditor(url) ?: return // запись уже редактируется другим писателем
        try {
            disk.fileSystem.sink(editor.data).buffer().use { sink ->
                file.source().buffer().use { sink.writeAll(it) }
            }
            // Writes an empty metadata file before commit.
            disk.fileSystem.sink(editor.metadata).buffer().use { }
            editor.commit()
        } catch (e: Exception) {
            // Aborting drops the partially written entry so a truncated image is not committed;
            // the exception then reaches adopt's caller.
            editor.abort()
            throw e
        }
    }
}
