package ru.garsario.garsario.feature.families.ui

import android.content.Context
import android.net.Uri
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import ru.garsario.garsario.core.di.IoDispatcher
import ru.garsario.garsario.feature.profile.data.JpegPrep

/** Герб семьи (и фото группы): картинка уменьшается и перекодируется в JPEG во временный файл. */
class CrestImagePreparer @Inject constructor(
    @ApplicationContext private val context: Context,
    @IoDispatcher private val io: CoroutineDispatcher,
) {
    /** Готовит [uri] к заливке; файл удаляет вызывающий. */
    suspend fun prepare(uri: Uri): File = withContext(io) {
        val out = File(context.cacheDir, "crest_${System.currentTimeMillis()}.jpg")
        JpegPrep.prepare(context, uri, out, MAX_SIDE, QUALITY)
    }

    private companion object {
        const val MAX_SIDE = 1024
        const val QUALITY = 88
    }
}
