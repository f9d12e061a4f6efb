/*
 * Keeps status media in one cache folder. It creates uniquely named files, copies picked content
 * in, downscales photos to JPEG, grabs a video frame and reads video metadata, and deletes files
 * one at a time or by age. Every file it produces comes from newFile, so all of them land in the
 * same directory that shareableUri exposes. The suspend functions move disk and decoder work onto
 * Dispatchers.IO.
 */
package ru.garsario.garsario.feature.statuses.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Локальные файлы статусов: снимки камеры, записи, копии из галереи, сжатые ролики и превью.
 * Все они живут в cacheDir/statuses и отдаются наружу через FileProvider приложения.
 */
class StatusMedia @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * This is a getter, so the directory is created again on each access if the cache was cleared
     * in the meantime.
     */
    private val dir: File get() = File(context.cacheDir, "statuses").apply { mkdirs() }

    /** Новый пустой файл `<prefix>_<uuid>.<ext>` в папке статусов. */
    fun newFile(prefix: String, ext: String): File =
        File(dir, "${prefix}_${UUID.randomUUID()}.$ext").apply { createNewFile() }

    fun drop(file: File?) {
        file?.delete()
    }

    /**
     * Null or blank paths are ignored instead of becoming a File.
     */
    fun drop(path: String?) {
        if (!path.isNullOrBlank()) drop(File(path))
    }

    /** Удаляет файлы, оставшиеся от прежних запусков (старше суток). */
    fun dropStale() {
        // Example: at current time T, every file last modified before T minus 24 hours is deleted.
        // If listFiles returns null, nothing is done.
        val border = System.currentTimeMillis() - STALE_MS
        dir.listFiles()?.filter { it.lastModified() < border }?.forEach { it.delete() }
    }

    /** content://-адрес файла для камеры и других приложений. */
    fun shareableUri(file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.updates", file)

    /** Копирует выбранный файл в папку статусов; расширение берётся из MIME, иначе [fallbackExt]. */
    suspend fun copyToCache(uri: Uri, prefix: String, fallbackExt: String): File = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        // The fallback extension is used when the resolver reports no type or MimeTypeMap has no
        // extension for it.
        val ext = resolver.getType(uri)?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) } ?: fallbackExt
        val out = newFile(prefix, ext)
        try {
            // A null stream is turned into an IOException, so the catch below removes the empty
            // file.
            val input = resolver.openInputStream(uri) ?: throw IOException("status_pick_unreadable")
            input.use { src -> out.outputStream().use { src.copyTo(it) } }
            // A zero-byte copy counts as a failure as well.
            if (out.length() == 0L) throw IOException("status_pick_empty")
            out
        } catch (e: Exception) {
            // On any failure the partial file is deleted before the exception is rethrown, so the
            // caller gets no file.
            out.delete()
            throw e
        }
    }

    /** Фото для публикации: уменьшено до [PHOTO_WIDTH] по ширине и пережато в JPEG. */
    suspend fun preparePhoto(src: File): File = withContext(Dispatchers.IO) { scaledJpeg(src, PHOTO_WIDTH, "photo") }

    /** Превью фото для ленты. */
    suspend fun photoThumbnail(src: File): File = withContext(Dispatchers.IO) { scaledJpeg(src, THUMB_WIDTH, "thumb") }

    /** Кадр ролика как превью; null, если кадр не достать. */
    suspend fun videoThumbnail(src: File): File? = withContext(Dispatchers.IO) {
        // A null frame, or any retriever exception, returns null. Otherwise the frame is scaled to
        // the size ImageMath.targetSize gives for THUMB_WIDTH.
        val frame = retrieve(src) { it.frameAtTime } ?: return@withContext null
        val (w, h) = ImageMath.targetSize(frame.width, frame.height, THUMB_WIDTH)
        writeJpeg(Bitmap.createScaledBitmap(frame, w, h, true), "thumb")
    }

    /** Длительность, размер и поворот ролика; null, если файл не читается. */
    suspend fun videoInfo(src: File): VideoInfo? = withContext(Dispatchers.IO) {
        // A missing or non-numeric width, height or rotation becomes 0, while a missing duration
        // stays null.
        retrieve(src) { r ->
            fun key(k: Int) = r.extractMetadata(k)?.toLongOrNull()
            VideoInfo(
                durationMs = key(MediaMetadataRetriever.METADATA_KEY_DURATION),
                width = key(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0,
                height = key(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0,
                rotation = key(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: 0,
            )
        }
    }

    /**
     * The retriever is released in finally on success and failure alike. Exceptions from
     * setDataSource or read become null.
     */
    private fun <T> retrieve(src: File, read: (MediaMetadataRetriever) -> T?): T? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(src.path)
            read(retriever)
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
    }

    private fun scaledJpeg(src: File, maxWidth: Int, prefix: String): File {
        // The first pass reads only the bounds, so no pixels are decoded. A file with no readable
        // size fails here.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("status_photo_unreadable")
        val (w, h) = ImageMath.targetSize(bounds.outWidth, bounds.outHeight, maxWidth)
        // The second pass decodes with ImageMath's sample size, and createScaledBitmap then brings
        // the bitmap to exactly w×h.
        val options = BitmapFactory.Options().apply { inSampleSize = ImageMath.sampleSize(bounds.outWidth, bounds.outHeight, w, h) }
        val decoded = BitmapFactory.decodeFile(src.path, options) ?: throw IOException("status_photo_unreadable")
        return writeJpeg(Bitmap.createScaledBitmap(decoded, w, h, true), prefix)
    }

    private fun writeJpeg(bitmap: Bitmap, prefix: String): File {
        val out = newFile(prefix, "jpg")
        // use closes the output stream once compress returns.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        return out
    }

    private companion object {
        const val PHOTO_WIDTH = 1440
        const val THUMB_WIDTH = 360
        const val JPEG_QUALITY = 85
        /**
         * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
         */
        const val STALE_MS = 24L * 60 * 60 * 1000
    }
}
