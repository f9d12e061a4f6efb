package ru.garsario.garsario.feature.feed.data

import java.io.Closeable
import java.io.File
import java.io.IOException
import ru.garsario.garsario.core.runtime.ResumableUploader

/** Файл, зашифрованный [SecretStreamCodec] под свой ключ перед загрузкой. */
class EncryptedFileUpload private constructor(private val plain: File, private val key: ByteArray) {
    val encryptedSize: Long = SecretStreamCodec.sealedSize(plain.length())

    private var sealed: Sealed? = null

    /** Пишет шифротекст во временный файл рядом с исходным; закрытие удаляет его. */
    fun writeEncryptedTo(): Sealed {
        val out = File.createTempFile("sealed_", ".bin", plain.parentFile)
        try {
            out.outputStream().buffered().use { o ->
                plain.inputStream().buffered().use { SecretStreamCodec.encrypt(key, it, o, plain.length()) }
            }
        } catch (e: Throwable) {
            out.delete()
            throw e
        }
        return Sealed(out).also { sealed = it }
    }

    /** Стирает ключ и удаляет шифротекст. */
    fun wipe() {
        key.fill(0)
        sealed?.close()
    }

    class Sealed(val file: File) : Closeable {
        override fun close() {
            file.delete()
        }
    }

    companion object {
        fun prepare(plain: File): EncryptedFileUpload = EncryptedFileUpload(plain, SecretStreamCodec.newKey())
    }
}

/** Что загружается: имя файла и назначение загрузки для runtime/uploads. */
enum class UploadKind(val fileName: String, val purpose: String) {
    Photo("photo.bin", "post_photo"),
}

/**
 * Загрузка шифротекста через runtime/uploads; возвращает ссылку (`reference`) на файл, которой пост
 * называет его в `media`. [onProgress] получает число отправленных байт.
 */
internal suspend fun ResumableUploader.upload(
    file: EncryptedFileUpload.Sealed,
    kind: UploadKind,
    onProgress: (written: Long) -> Unit,
): String {
    val done = upload(file.file, kind.fileName, "application/octet-stream", kind.purpose, { sent, _ -> onProgress(sent) }) {
        throw IOException("сервер не принимает загрузку частями")
    } ?: throw IOException("нет активной сессии")
    return done.str("reference") ?: throw IOException("сервер не вернул ссылку на файл")
}
