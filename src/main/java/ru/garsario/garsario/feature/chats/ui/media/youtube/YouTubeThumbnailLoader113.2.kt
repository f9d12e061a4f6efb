package ru.garsario.garsario.feature.chats.ui.media.youtube

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

/**
 * 2 MiB (2 × 1024 × 1024), the cap on one thumbnail response body.
 */
internal const val YOUTUBE_THUMB_RESPONSE_BYTES113 = 2_097_152L

/**
 * 8 MiB (8 × 1024 × 1024).
 */
internal const val YOUTUBE_THUMB_BYTES113 = 8_388_608L

/**
 * Seven days in milliseconds: 7 × 24 × 3600 × 1000.
 */
internal const val YOUTUBE_THUMB_WEEK113 = 604_800_000L

// Wraps the body so reading fails once more than YOUTUBE_THUMB_RESPONSE_BYTES113 bytes arrive.
internal fun boundedYouTubeThumbnailBody113(body: ResponseBody): ResponseBody =
    object : ResponseBody() {
        // Lazy so every source() call returns the same stream and the byte count is never reset.
        private val limited: BufferedSource by lazy {
            object : ForwardingSource(body.source()) {
                private var received = 0L

                override fun read(sink: Buffer, byteCount: Long): Long {
                    // Asks for at most one byte past the cap. With 2,097,152 bytes already
                    // received, allowed is 1, and receiving that byte trips the throw.
                    val allowed = minOf(byteCount, YOUTUBE_THUMB_RESPONSE_BYTES113 + 1L - received)
                    val read = super.read(sink, allowed)
                    if (read > 0) received += read
                    if (received > YOUTUBE_THUMB_RESPONSE_BYTES113) {
                        throw IOException("youtube_thumbnail_too_large")
                    }
                    return read
                }
            }.buffer()
        }

        override fun contentType() = body.contentType()

        // Reports the upstream declared length, which the cap does not change.
        override fun contentLength() = body.contentLength()

        override fun source(): BufferedSource = limited
    }

// True when no component of the absolute path is a symbolic link.
internal fun safeThumbnailPath113(file: File): Boolean =
    try {
        val path = file.toPath().toAbsolutePath().normalize()
        var cursor = path.root
        path.every { part ->
            cursor = cursor.resolve(part)
            !Files.isSymbolicLink(cursor)
        }
    } catch (_: Exception) {
        // Any failure counts as a symlink, so callers skip the path.
        false
    }

// Deletes files from numbered bucket directories other than the current one; returns the number of deleted files.
internal fun cleanYouTubeThumbBuckets113(root: File, currentBucket: Long): Int {
    if (!safeThumbnailPath113(root) || !Files.isDirectory(root.toPath(), LinkOption.NOFOLLOW_LINKS)) return 0
    var deleted = 0
    try {
        Files.newDirectoryStream(root.toPath()).use { buckets ->
            buckets.asSequence().take(32).forEach bucket@{ bucketPath ->
                if (deleted >= 512) return@bucket
                val name = bucketPath.fileName.toString()
                if (!Regex("[0-9]{1,12}").matches(name)) return@bucket
                val bucket = name.toLongOrNull() ?: return@bucket
                if (bucket == currentBucket) return@bucket
                if (!safeThumbnailPath113(bucketPath.toFile()) ||
                    !Files.isDirectory(bucketPath, LinkOption.NOFOLLOW_LINKS)
                ) return@bucket
                Files.newDirectoryStream(bucketPath).use { files ->
                    files.asSequence().take(512).forEach { file ->
                        if (deleted >= 512 || !safeThumbnailPath113(bucketPath.toFile())) return@forEach
                        if ((Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(file)) &&
                            Files.deleteIfExists(file)
                        ) deleted += 1
                    }
                }
                if (!safeThumbnailPath113(bucketPath.toFile())) return@bucket
                // The bucket directory is removed only once it is empty.
                Files.newDirectoryStream(bucketPath).use { remaining ->
                    if (!remaining.iterator().hasNext()) Files.deleteIfExists(bucketPath)
                }
            }
        }
    } catch (_: Exception) {
    }
    return deleted
}
