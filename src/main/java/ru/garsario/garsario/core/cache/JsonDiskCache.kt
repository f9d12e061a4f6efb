/*
 * Stores server JSON responses as one file per key, with an in-memory map keyed by file path in
 * front of the disk. Per-user entries live in a subdirectory named after the sanitised current
 * user id and are unavailable without a root or a non-blank id; public entries share one "@public"
 * directory. Writes go through a temp file and rename, then trim the directory to the newest
 * maxFiles .json files, evicting them from memory too. The captured variants snapshot user and
 * session epoch first and run each memory or disk step under a lock that throws cancellation once
 * that owner stops being current.
 */
package ru.garsario.garsario.core.cache

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence
import ru.garsario.garsario.feature.auth.data.SessionHooks

/**
 * Дисковый кэш ответов сервера: файл на ключ в `filesDir/cache_json/{userId}/`. Память поверх диска.
 * [read]/[write] — пользовательский кэш, пока [userId] = uid залогиненного юзера (без юзера кэш
 * недоступен; вайп — через [SessionHooks]). [readPublic]/[writePublic] — публичный кэш (`@public/`),
 * общий для всех пользователей устройства, авторизация НЕ нужна. В каждом каталоге хранится не больше
 * [MAX_FILES] файлов.
 */
@Singleton
class JsonDiskCache(
    private val root: File?,
    private val userId: () -> String?,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val maxFiles: Int = MAX_FILES,
) : SessionHooks {
    /**
     * The user id is read through the Provider on every call, so each lookup sees the current auth
     * state rather than the one at construction.
     */
    @Inject
    constructor(@ApplicationContext context: Context, auth: Provider<AuthRepository>) : this(
        root = File(context.filesDir, DIR),
        userId = { auth.get().state.value.user?.id },
    )

    /**
     * Keyed by file path, not raw key, so a user entry and a public entry with the same key never
     * collide; entries leave through trim, remove, clear and the wipes.
     */
    private val memory = ConcurrentHashMap<String, JsonElement>()

    /**
     * Carries what captureOwner084 resolved: the directory fixed at capture time and a predicate
     * telling whether that owner is still current.
     */
    class CapturedOwner084(
        val request: RequestSessionEpoch?,
        internal val directory: File?,
        private val ownerMonitor: Any,
        private val current: () -> Boolean,
    ) {
        // An empty action, so only the staleness check runs.
        fun requireCurrent() =
            mutate { }

        // Check and action share one synchronized block, so nothing else locking ownerMonitor can
        // run between them; a stale owner throws before the action starts.
        fun <T> mutate(
            action: () -> T,
        ): T =
            synchronized(ownerMonitor) {
                if (!current()) throw CancellationException("stale_json_cache_owner084")
                action()
            }
    }

    /** Захватывает владельца кэша (юзер, эпоха сессии) на входе операции; устаревший владелец — отмена в [CapturedOwner084.mutate]. */
    internal fun captureOwner084(tokens: TokenStorage? = null): CapturedOwner084 {
        // The TokenStorage itself is the lock when given, otherwise the cache; the same object
        // guards the snapshot and every later mutate.
        val ownerMonitor = tokens ?: this
        return synchronized(ownerMonitor) {
            // Snapshot taken under the lock so epoch and access token come from one consistent
            // state.
            val tokenSnapshot = tokens?.snapshot()
            val captureUserId = userId()?.takeIf { it.isNotBlank() }
            val request = tokenSnapshot?.let { RequestSessionEpoch(it.epoch) }
            val directory =
                if (root == null || captureUserId == null) {
                    null
                } else {
                    File(root, safe(captureUserId))
                }
            // True only while the non-blank user id equals the captured one (both null counts as
            // equal) and, when tokens were given, the snapshot had an access token, sessionEpoch
            // still equals the captured epoch and an access token still exists; e.g. captured
            // epoch 3, current epoch 4 gives false.
            CapturedOwner084(request, directory, ownerMonitor) {
                userId()?.takeIf { it.isNotBlank() } == captureUserId &&
                    (
                        tokens == null ||
                            (
                                tokenSnapshot?.access != null &&
                                    tokens.sessionEpoch == tokenSnapshot.epoch &&
                                    tokens.accessToken() != null &&
                                    (root == null || captureUserId != null)
                            )
                    )
            }
        }
    }

    /** Читает JSON array только captured workspace; provider читается повторно после IO/parse. */
    internal suspend fun readObjectsCaptured084(
        key: String,
        captured: CapturedOwner084,
    ): List<JsonObject>? {
        // Fails early for a stale owner; a null directory (no root or no user) reads as a miss.
        captured.requireCurrent()
        val directory = captured.directory ?: return null
        val file = File(directory, "${safe(key)}.json")
        val cached = captured.mutate { memory[file.path] }
        val element = cached ?: withContext(io) {
            // Checked after switching to io so a cancelled coroutine touches no file.
            currentCoroutineContext().ensureActive()
            // Existence check, read, parse and memory fill happen under one lock; a corrupt file
            // is deleted and treated as a miss, while cancellation is rethrown.
            captured.mutate {
                if (!file.exists()) {
                    null
                } else {
                    try {
                        xionJson.parseToJsonElement(file.readText()).also { memory[file.path] = it }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.w(TAG, "captured cache read failed: ${e::class.java.simpleName}")
                        file.delete()
                        null
                    }
                }
            }
        }
        // Rechecked after the IO so data read for a previous owner is never returned.
        captured.requireCurrent()
        // Non-arrays give null and non-object items are dropped, e.g. [{"a":1}, 2] yields one
        // object.
        return (element as? JsonArray)?.filterIsInstance<JsonObject>()
    }

    /** Пишет JSON array только в captured workspace; перед записью проверяет отмену корутины. */
    internal suspend fun writeObjectsCaptured084(
        key: String,
        list: List<JsonObject>,
        captured: CapturedOwner084,
    ) {
        // Without a directory the write is silently skipped.
        captured.requireCurrent()
        val directory = captured.directory ?: return
        val file = File(directory, "${safe(key)}.json")
        val element = kotlinx.serialization.json.JsonArray(list)
        withContext(io) {
            currentCoroutineContext().ensureActive()
            captured.mutate {
                // Memory is set first, so it holds the list even if the disk write below fails.
                memory[file.path] = element
                try {
                    file.parentFile?.mkdirs()
                    val tmp = File(file.parentFile, "${file.name}.tmp")
                    tmp.writeText(element.toString())
                    // If the rename fails, the old target is deleted and the rename retried once;
                    // that second result is not checked.
                    if (!tmp.renameTo(file)) {
                        file.delete()
                        tmp.renameTo(file)
                    }
                    trim(file.parentFile)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "captured cache write failed: ${e::class.java.simpleName}")
                }
            }
        }
        // Throws if the owner changed while the write ran.
        captured.requireCurrent()
    }

    /**
     * Null when there is no root or no logged-in user.
     */
    suspend fun read(key: String): JsonElement? = readFile(key, fileFor(key))

    /** Публичный кэш: не привязан к юзеру, авторизация не нужна. */
    suspend fun readPublic(key: String): JsonElement? = readFile(key, publicFile(key))

    /** Публичный кэш — содержимое, общее для пользователей устройства. */
    suspend fun writePublic(key: String, element: JsonElement) = writeFile(key, publicFile(key), element)

    /**
     * Serves from memory first, else parses the file on io and fills memory; an unreadable file is
     * deleted and read as null.
     */
    private suspend fun readFile(key: String, file: File?): JsonElement? {
        val f = file ?: return null
        memory[f.path]?.let { return it }
        return withContext(io) {
            if (!f.exists()) return@withContext null
            try {
                xionJson.parseToJsonElement(f.readText()).also { memory[f.path] = it }
            } catch (e: Exception) {
                Log.w(TAG, "кэш «$key» не читается — выбрасываем: ${e.message}")
                f.delete()
                null
            }
        }
    }

    /** Синхронно из памяти, без чтения диска. */
    fun peek(key: String): JsonElement? = fileFor(key)?.let { memory[it.path] }

    suspend fun write(key: String, element: JsonElement) = writeFile(key, fileFor(key), element)

    /**
     * Memory is updated before the disk write so peek sees the value at once; disk errors are only
     * logged.
     */
    private suspend fun writeFile(key: String, file: File?, element: JsonElement) {
        val f = file ?: return
        memory[f.path] = element
        withContext(io) {
            try {
                f.parentFile?.mkdirs()
                val tmp = File(f.parentFile, "${f.name}.tmp")
                tmp.writeText(element.toString())
                if (!tmp.renameTo(f)) {
                    f.delete()
                    tmp.renameTo(f)
                }
                // Дисковый кэш ограничен [maxFiles] файлами — самые старые вытесняются.
                trim(f.parentFile)
            } catch (e: Exception) {
                Log.w(TAG, "кэш «$key» не записан: ${e.message}")
            }
        }
    }

    /** Оставляет в каталоге не больше [maxFiles] JSON-файлов, удаляя самые старые. */
    private fun trim(dir: File?) {
        dir ?: return
        // Only .json files count, so .tmp files and subdirectories are ignored; a null listing
        // ends the trim.
        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".json") } ?: return
        if (files.size <= maxFiles) return
        // E.g. 402 files with maxFiles 400: the 2 with the oldest lastModified are deleted and
        // dropped from memory.
        files.sortedBy { it.lastModified() }.take(files.size - maxFiles).forEach {
            memory.remove(it.path)
            it.delete()
        }
    }

    /**
     * Affects only the user cache; public entries cannot be removed here.
     */
    suspend fun remove(key: String) {
        val f = fileFor(key) ?: return
        memory.remove(f.path)
        withContext(io) { f.delete() }
    }

    /** Список JSON-объектов по ключу; битый/другой формат — null. */
    suspend fun readObjects(key: String): List<JsonObject>? = (read(key) as? JsonArray)?.filterIsInstance<JsonObject>()

    /**
     * Memory only: null when the entry was never loaded, was evicted, or there is no user.
     */
    fun peekObjects(key: String): List<JsonObject>? = (peek(key) as? JsonArray)?.filterIsInstance<JsonObject>()

    suspend fun writeObjects(key: String, list: List<JsonObject>) = write(key, kotlinx.serialization.json.JsonArray(list))

    /** Один JSON-объект по ключу. */
    suspend fun readObject(key: String): JsonObject? = read(key) as? JsonObject

    fun peekObject(key: String): JsonObject? = peek(key) as? JsonObject

    /**
     * Delegates to clear, which also removes the public directory.
     */
    override suspend fun wipeUserData() = clear()

    /**
     * Clears memory and deletes the whole root, public entries included, inside fence.run on the
     * io dispatcher.
     */
    override suspend fun wipeUserData(fence: SessionCleanupFence) {
        withContext(io) {
            fence.run {
                memory.clear()
                root?.deleteRecursively()
            }
        }
    }

    /** Стирает весь кэш: память и каталог на диске. */
    suspend fun clear() {
        // Memory is cleared even when there is no root.
        memory.clear()
        if (root == null) return
        withContext(io) { root?.deleteRecursively() }
    }

    /** Публичный (не привязанный к юзеру) кэш в `@public/`. */
    private fun publicFile(key: String): File? = root?.let { File(File(it, PUBLIC_DIR), "${safe(key)}.json") }

    private fun fileFor(key: String): File? {
        val dir = root ?: return null
        val uid = userId()?.takeIf { it.isNotBlank() } ?: return null
        return File(File(dir, safe(uid)), "${safe(key)}.json")
    }

    companion object {
        private const val TAG = "XionCache"
        const val DIR = "cache_json"
        private const val PUBLIC_DIR = "@public" // спецсимвол — не совпадёт с safe(uid)

        // Потолок числа файлов в одном каталоге кэша; сверх — самые старые удаляются.
        const val MAX_FILES = 400

        /**
         * With no root every path resolves to null, so reads return null, writes store nothing and
         * captured directories are null.
         */
        fun disabled(): JsonDiskCache = JsonDiskCache(root = null, userId = { null })

        /**
         * Keys up to 80 chars of letters, digits, '_', '-' or '.' are kept, except "." and "..";
         * anything else becomes the 40-hex SHA-1 of its bytes, e.g. "feed_1" stays while "user:42"
         * is hashed. isLetterOrDigit also accepts non-ASCII letters.
         */
        internal fun safe(key: String): String =
            if (key.length <= 80 && key.all { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' } && key != "." && key != "..") {
                key
            } else {
                MessageDigest
                    .getInstance("SHA-1")
                    .digest(key.toByteArray())
                    .joinToString("") { "%02x".format(it) }
            }
    }
}
