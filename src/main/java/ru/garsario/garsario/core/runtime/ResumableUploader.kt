/*
 * Uploads a file in 256 KiB chunks through the runtime upload endpoints. Each session id is
 * remembered under the owner, the file's SHA-256 and the purpose, so a later call for the same
 * content resumes at the offset the server confirms. The owner captured at the start is re-checked
 * before every chunk and before complete. Every upload request carries the session epoch as a tag,
 * and each call records an "upload" diagnostic sample under the owner id.
 */
package ru.garsario.garsario.core.runtime

import dagger.Lazy
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.SessionHooks

/**
 * Lowercase hex, two characters per byte, so 64 characters for SHA-256.
 */
internal fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it) }

/**
 * Example with size 600000: offsets 0, 262144, 524288 and 600000 pass, while 100 and 700000 fail;
 * any chunk other than 262144 fails.
 */
internal fun validOffset(offset: Long, size: Long, chunk: Int): Boolean =
    chunk == 256 * 1024 && offset in 0L..size && (offset == size || offset % chunk == 0L)

/**
 * Загрузка файла кусками по 256 KiB через runtime/uploads: create → chunk… → complete. Сессия
 * загрузки запоминается по владельцу, содержимому и назначению, так что прерванная загрузка того
 * же файла продолжается с подтверждённого сервером смещения. Ответ complete — тот же объект, что
 * у обычной multipart-загрузки (`url` …).
 *
 * null — владельца нет (никто не вошёл); сервер без runtime/uploads — ответ [upload]'s fallback.
 * Смена владельца посреди загрузки — CancellationException.
 */
@Singleton
class ResumableUploader @Inject constructor(
    private val api: RuntimeApi,
    private val tokens: TokenStorage,
    private val auth: Lazy<AuthRepository>,
    private val diagnostics: DiagnosticBuffer,
) : SessionHooks {
    // Cleared by wipeUserData; an entry is removed once complete succeeds.
    private val sessions = ConcurrentHashMap<Triple<UploadOwner071, String, String?>, String>()

    suspend fun upload(
        file: File,
        fileName: String,
        mime: String,
        purpose: String? = null,
        onProgress: (sent: Long, total: Long) -> Unit = { _, _ -> },
        fallback: suspend () -> JsonObject,
    ): JsonObject? {
        val owner = owner() ?: return null
        // Without an epoch, null is returned, as when nobody is signed in.
        val expected = RequestSessionEpoch(owner.epoch ?: return null)
        val started = System.nanoTime()
        var outcome = "network"
        try {
            val size = file.length()
            // Reads the whole file to hash it. Changed content gives a new key and therefore a new
            // session.
            val digest = withContext(Dispatchers.IO) { sha256(file.readBytes()) }
            val key = Triple(owner, digest, purpose)
            var id = sessions[key]
            // A remembered session resumes only if status still returns a valid offset. A 404 or
            // 410 gives null and a fresh create.
            var offset = id?.let { resumeOffset(it, size, expected) }
            if (id == null || offset == null) {
                val spec = buildJsonObject {
                    put("fileName", fileName); put("mime", mime); put("size", size)
                    put("sha256", digest); put("chunkSize", CHUNK)
                    purpose?.let { put("purpose", it) }
                }
                val created = try {
                    api.create(spec, expected)
                } catch (e: HttpException) {
                    // Only 404, 405 and 501 switch to the fallback, whose result is returned and
                    // counted as ok; other errors propagate.
                    if (e.code() !in UNSUPPORTED) throw e
                    outcome = "ok"
                    return fallback()
                }
                id = created.string("id") ?: throw IOException("upload_not_created")
                offset = checkedOffset(created, size)
                sessions[key] = id
            }
            var at: Long = offset
            // at is always a server-confirmed offset. Example for 600000 bytes: 0, then 262144,
            // then 524288, then 600000, with a last chunk of 75712 bytes.
            while (at < size) {
                requireOwner(owner)
                val from = at
                val bytes = withContext(Dispatchers.IO) { readChunk(file, from, size) }
                val part = MultipartBody.Part.createFormData("file", fileName, bytes.toRequestBody(mime.toMediaTypeOrNull()))
                at = checkedOffset(api.chunk(id, from, part, expected), size)
                // A reply that does not advance ends the upload instead of looping.
                if (at <= from) throw IOException("upload_stalled")
                onProgress(at, size)
            }
            requireOwner(owner)
            val done = api.complete(id, expected)
            // Forgotten only after complete succeeds, so a failed complete can still be resumed.
            sessions.remove(key)
            outcome = "ok"
            return done
        } catch (e: Throwable) {
            // CancellationException, including an owner change, counts as cancelled. HTTP errors
            // split into 5xx and 4xx, and anything else keeps the current value, which is network
            // unless already set.
            outcome = when {
                e is CancellationException -> "cancelled"
                e is HttpException && e.code() >= 500 -> "5xx"
                e is HttpException -> "4xx"
                else -> outcome
            }
            throw e
        } finally {
            // Keyed to owner.id, so DiagnosticBuffer drops the sample if the account changed
            // meanwhile.
            diagnostics.add(DiagnosticSample("upload", (System.nanoTime() - started) / 1_000_000, outcome), owner.id)
        }
    }

    override suspend fun wipeUserData() {
        sessions.clear()
    }

    // Read under the token storage monitor. Null without an access token or a signed-in user id.
    private fun owner(): UploadOwner071? = synchronized(tokens) {
        val snapshot = tokens.snapshot()
        val id = auth.get().state.value.user?.id
        if (snapshot.access == null || id == null) null else UploadOwner071(id, snapshot.epoch)
    }

    private fun requireOwner(owner: UploadOwner071) {
        if (owner() != owner) throw CancellationException("upload_owner_changed")
    }

    /** Смещение, которое сервер подтвердил для [id]; null — сессии больше нет, начинаем заново. */
    private suspend fun resumeOffset(id: String, size: Long, expected: RequestSessionEpoch): Long? =
        try {
            checkedOffset(api.status(id, expected), size)
        } catch (e: HttpException) {
            if (e.code() == 404 || e.code() == 410) null else throw e
        }

    private fun checkedOffset(reply: JsonObject, size: Long): Long {
        // Only a numeric offset counts. A missing or string value becomes 0 before validation.
        val offset = (reply["offset"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull ?: 0L
        if (!validOffset(offset, size, CHUNK)) throw IOException("upload_bad_offset")
        return offset
    }

    private fun readChunk(file: File, offset: Long, size: Long): ByteArray =
        RandomAccessFile(file, "r").use { raf ->
            val bytes = ByteArray(minOf(CHUNK.toLong(), size - offset).toInt())
            raf.seek(offset)
            raf.readFully(bytes)
            bytes
        }

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private companion object {
        const val CHUNK = 256 * 1024

        /** Сервер без возобновляемых загрузок. */
        val UNSUPPORTED = setOf(404, 405, 501)
    }
}
