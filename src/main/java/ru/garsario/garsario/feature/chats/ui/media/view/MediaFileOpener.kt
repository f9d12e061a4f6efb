package ru.garsario.garsario.feature.chats.ui.media.view

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.cache.CacheTrim
import ru.garsario.garsario.feature.chats.ui.media.common.fileProviderUri

/**
 * Скачивает вложение во внутренний кэш и открывает его во внешнем приложении.
 *
 * Ошибки не бросаются из [open], а возвращаются готовым сообщением для пользователя.
 */
@Singleton
class MediaFileOpener @Inject constructor(
    @ApplicationContext private val context: Context,
    @Named("bare") private val http: OkHttpClient,
) {
    private val _downloading = MutableStateFlow<Set<String>>(emptySet())
    val downloading: StateFlow<Set<String>> = _downloading.asStateFlow()

    /**
     * Локальный файл вложения: если у вложения есть локальный путь, возвращает файл при его наличии
     * (иначе null); без локального пути скачивает во внутренний кэш.
     */
    suspend fun fetch(att: Attachment): File? {
        // A local path that no longer exists gives null and is never downloaded again.
        val cached = att.localPath?.let(::File)
        if (cached != null) {
            return if (cached.exists()) cached else null
        }
        return download(att)
    }

    /**
     * Открывает вложение во внешнем приложении (локальный файл открывается сразу, иначе сначала
     * скачивается). Возвращает null при успехе или если файл уже скачивается, иначе текст ошибки.
     */
    suspend fun open(ui: Context, att: Attachment): String? {
        val cached = att.localPath?.let(::File)
        val file = cached ?: run {
            // A download already running for this URL is treated as no error, so the caller shows
            // no message and no second download starts.
            if (_downloading.value.contains(att.url)) return null
            download(att)
        } ?: return "Не удалось скачать файл. Проверьте интернет и попробуйте ещё раз."
        if (!file.exists()) return "Файла уже нет на телефоне."
        return view(ui, file, att)
    }

    /**
     * Качает во внутренний кэш приложения; открытие проходит через [fileProviderUri],
     * [CacheTrim] обрезает дисковый кэш.
     *
     * Попадания в кэш обновляют своё mtime, чтобы [CacheTrim] выгонял давно не использованные файлы.
     */
    private suspend fun download(att: Attachment): File? {
        val full = AppConfig.mediaUrl(att.url) ?: return null
        val rawName = MediaRules.displayName(att.name) ?: full.substringAfterLast('/')
        val baseName = rawName.safeName()
        // Неймспейс по URL схлопывает коллизии оригинальных имён.
        val root = File(context.cacheDir, "media_files")
        // The SHA-1 hex digest is 40 characters; the first 16 (64 bits) name the folder.
        val dir = File(root, full.sha1().take(16)).apply { mkdirs() }
        val dest = File(dir, baseName)
        // Переиспользуем кэш без обращения к сети, если размер совпадает или неизвестен.
        // mtime обновляется, так что часто используемые файлы переживают обрезку.
        if (dest.exists() && dest.length() > 0) {
            if (att.size == null || att.size == dest.length()) {
                CacheTrim.touch(dest)
                return dest
            }
        }
        // The set of URLs marks downloads in progress. A second request for the same URL returns
        // null instead of writing to the same file.
        if (_downloading.value.contains(att.url)) return null
        _downloading.update { it + att.url }
        return try {
            withContext(Dispatchers.IO) {
                // Data is written to a ".part" file first, so the file at dest only appears once
                // complete. The cache-hit check above relies on that file being whole.
                val tmp = File(dest.path + ".part")
                tmp.parentFile?.mkdirs()
                val req = Request.Builder().url(full).build()
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                    val body = checkNotNull(resp.body)
                    body.byteStream().use { ins ->
                        tmp.outputStream().use { out -> ins.copyTo(out) }
                    }
                }
                // renameTo can fail, for example across file systems. Copying then deleting still
                // leaves a complete file at dest.
                if (!tmp.renameTo(dest)) {
                    tmp.copyTo(dest, overwrite = true)
                    tmp.delete()
                }
                // Обрезаем дисковый кэш (300 МБ) после скачивания, защищая только что записанный файл.
                CacheTrim.trim(root, 314_572_800L, setOf(dest))
                dest
            }
        } catch (e: Exception) {
            // This runs for every failure, including a non-2xx response, so no partial file is
            // left behind.
            File(dest.path + ".part").delete()
            null
        } finally {
            // The URL is removed from the set on success and on failure, so a failed download can
            // be retried.
            _downloading.update { it - att.url }
        }
    }

    private fun view(ui: Context, file: File, att: Attachment): String? {
        val uri = try {
            context.fileProviderUri(file)
        } catch (e: Exception) {
            return "Файла уже нет на телефоне."
        }

        // "application/octet-stream" gives no usable type, so the type is guessed from the
        // attachment name or the file name instead.
        val mime = att.mime?.takeIf { it.isNotBlank() && it != "application/octet-stream" }
            ?: MediaRules.mimeFromName(att.name)
            ?: MediaRules.mimeFromName(file.name)

        // Сначала пробуем точный MIME, затем '*/*'; NEW_TASK нужен, если контекст не Activity.
        for (candidate in listOfNotNull(mime, "*/*").distinct()) {
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, candidate)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (ui !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                ui.startActivity(intent)
                return null
            } catch (e: ActivityNotFoundException) {
                // Пробуем следующий кандидат.
            } catch (e: SecurityException) {
                return "На телефоне нет приложения, которое открывает такие файлы."
            }
        }
        return "На телефоне нет приложения, которое открывает такие файлы."
    }

    /**
     * For example, "../a:b.txt" becomes "_a_b.txt". A name that ends up empty becomes "file", and
     * the result is cut to 120 characters.
     */
    private fun String.safeName(): String =
        replace(Regex("""[\\/:*?"<>|\u0000-\u001f]"""), "_").trim().trimStart('.').ifEmpty { "file" }.take(120)

    private fun String.sha1(): String =
        MessageDigest.getInstance("SHA-1").digest(toByteArray()).joinToString("") { "%02x".format(it) }
}
