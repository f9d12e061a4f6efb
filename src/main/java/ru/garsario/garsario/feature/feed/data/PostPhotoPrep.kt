package ru.garsario.garsario.feature.feed.data

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garsario.garsario.feature.profile.data.JpegPrep

/** Фото, готовое к публикации: JPEG в кэше приложения и его размеры. */
data class PreparedPhoto(val file: File, val width: Int, val height: Int) {
    /** Открытая копия для шифрования перед загрузкой; это сам подготовленный файл. */
    fun toUnencryptedFile(): File = file
}

/** Готовит выбранные фото к посту: уменьшает, поворачивает по EXIF и пишет JPEG в cacheDir/post_photos. */
class PostPhotoPrep @Inject constructor(
    @param:ApplicationContext private val context: Context,
) {
    private val dir get() = File(context.cacheDir, DIR).apply { mkdirs() }

    suspend fun prepare(uri: Uri): PreparedPhoto = withContext(Dispatchers.IO) {
        val file = JpegPrep.prepare(context, uri, File(dir, "post_${UUID.randomUUID()}.jpg"), MAX_SIDE, QUALITY)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        PreparedPhoto(file, bounds.outWidth, bounds.outHeight)
    }

    fun discard(photos: List<PreparedPhoto>) {
        photos.forEach { it.file.delete() }
    }

    internal companion object {
        const val DIR = "post_photos"
        const val MAX_SIDE = 2048
        const val QUALITY = 85
    }
}

/** Удаляет временный файл, если он не из каталога [PostPhotoPrep]: те удаляет `discard`. */
internal fun File.deleteIfUnmanagedTemp() {
    if (parentFile?.name != PostPhotoPrep.DIR) delete()
}
