package ru.garsario.garsario.feature.profile.data

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.di.IoDispatcher
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * Готовит выбранную или снятую картинку в JPEG и заливает её как аватар.
 *
 * [upload] возвращает [kotlinx.coroutines.Deferred]: вызывающий ждёт результат сам.
 * Флаг [busy] держится на всё время подготовки и заливки.
 *
 * [captureUri] отдаёт URI для снимка камерой: файл [CAPTURE_NAME] лежит в
 * `cacheDir/avatar/` и отдаётся через FileProvider.
 */
@Singleton
class AvatarUploader @Inject constructor(
    @ApplicationContext private val context: Context,
    private val users: UsersRepository,
    private val scope: CoroutineScope,
    @IoDispatcher private val io: CoroutineDispatcher,
) {

    private val _busy = MutableStateFlow(false)

    /** `true`, пока идёт подготовка или отправка аватара. */
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** URI файла для снимка камерой; сама заливка идёт через [upload]. */
    fun captureUri(): Uri {
        val file = File(dir(), CAPTURE_NAME).also { it.parentFile?.mkdirs() }
        // Every call points to the same camera.jpg, so a new shot overwrites the previous one.
        return FileProvider.getUriForFile(context, authority(), file)
    }

    /** Подготовка картинки и заливка. Ошибки обоих шагов возвращаются в [Result]. */
    fun upload(uri: Uri): Deferred<Result<UserModel>> = scope.async {
        _busy.value = true
        // Уникальное имя временного файла на каждую заливку.
        val out = File(dir(), "avatar_${System.currentTimeMillis()}.jpg")
        try {
            // The upload runs only if preparation succeeded. mapCatching turns an upload exception
            // into a failed Result as well, instead of throwing from the Deferred.
            runCatching { withContext(io) { JpegPrep.prepare(context, uri, out, AVATAR_MAX_SIDE, AVATAR_QUALITY) } }
                .mapCatching { users.uploadAvatar(out) }
        } finally {
            // Временный файл удаляем всегда; если URI пришёл из нашего же
            // FileProvider (снимок камерой), удаляем и сам снимок.
            withContext(io + NonCancellable) {
                out.delete()
                // Only a URI from our own FileProvider authority counts as a camera shot. Gallery
                // URIs are left alone, and any URI with this authority removes camera.jpg.
                if (uri.authority == authority()) File(dir(), CAPTURE_NAME).delete()
            }
            // This runs in finally, so the flag drops after success, failure or cancellation.
            _busy.value = false
        }
    }

    /**
     * captureUri and the cleanup check in upload must use the same authority string.
     */
    private fun authority() = context.packageName + ".updates"

    /**
     * The directory is recreated on every call because the system may clear cacheDir between
     * calls.
     */
    private fun dir() = File(context.cacheDir, "avatar").apply { mkdirs() }

    private companion object {
        const val AVATAR_MAX_SIDE = 1000
        const val AVATAR_QUALITY = 85
        /** Имя файла снимка камерой. */
        const val CAPTURE_NAME = "camera.jpg"
    }
}

/** Причина сбоя аватара для экрана: сообщение [ImagePrepException] пускаем как есть,
 *  всё остальное идёт через общий мапинг бэка. */
fun uploadErrorReason(t: Throwable): String = when (t) {
    is ImagePrepException -> t.message ?: "картинка не читается"
    else -> ApiErrors.message(t)
}
