/*
 * Caches YouTube link previews as small JSON files under one root directory, one file per owner
 * and video, each named by SHA-256 hex hashes. load checks its inputs, then does all disk work on
 * the IO dispatcher under a single mutex. It either returns a fresh cached record or fetches,
 * sanitizes and writes a new one through the caller's commit callback. clearOwner bumps a
 * per-owner generation counter so loads already in flight drop their results, marks the owner
 * dirty and schedules deletion of its files. Reads, prunes and writes re-check the root path for
 * symbolic links before touching the disk.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * fetch returns a preview for a video id, or null; now gives the clock in milliseconds. When
 * trustedRootProvider113 is given, its result replaces root.
 */
internal class YouTubePreviewCache113(root: File, private val fetch: suspend (String) -> YouTubePreview113?, private val now: () -> Long = System::currentTimeMillis, trustedRootProvider113: (() -> File)? = null) {
    private val originalRoot113 = root
    /**
     * Lazy, so the provider is invoked once, on first disk access rather than at construction.
     */
    private val root by lazy { trustedRootProvider113?.invoke() ?: originalRoot113 }
    private val mutex = Mutex()
    /**
     * Per owner-hash counters, incremented only by clearOwner; load snapshots one and compares it
     * again before returning or writing.
     */
    private val generations = ConcurrentHashMap<String, AtomicLong>()
    /**
     * Owner hashes whose files have not yet been deleted; loads for them return null until
     * clearDirty succeeds.
     */
    private val dirty = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    /**
     * SupervisorJob keeps one failed cleanup from cancelling the others.
     */
    private val cleanup = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO)
    private val json = Json { ignoreUnknownKeys = false }
    /**
     * A preview that was just fetched is returned only if commit returned true, commit actually
     * ran the write action, and that write succeeded.
     */
    suspend fun load(videoId: String, owner: String, isCurrent: () -> Boolean, commit: (() -> Unit) -> Boolean): YouTubePreview113? {
        if (!YouTubeLinks113.validId(videoId) || owner.isBlank() || owner.length > 512 || !isCurrent()) return null
        val ownerPart = hash(owner)
        val generation = generations.computeIfAbsent(ownerPart) { AtomicLong() }
        // The epoch is taken before waiting for the mutex, so a clearOwner issued while this load
        // waits still invalidates it.
        val epoch = generation.get()
        return withContext(Dispatchers.IO) { mutex.withLock {
            // A clearOwner call bumps the generation, invalidating loads started before it.
            fun currentGeneration() = generation.get() == epoch && isCurrent()
            if (!currentGeneration() || !safeRoot()) return@withLock null
            // Retries any pending deletion for this owner first; if it still fails, the owner
            // stays dirty and the next line gives up.
            clearDirty(ownerPart)
            if (ownerPart in dirty) return@withLock null
            val file = File(root, "$ownerPart-${hash(videoId)}.json")
            if (Files.isSymbolicLink(file.toPath())) return@withLock null
            val clock = now()
            // A negative clock is rejected, because freshness checks subtract saved times from it.
            if (clock < 0L) return@withLock null
            pruneExpired(clock)
            val record = read(file, videoId)
            // Fresh means 0 <= clock - saved < TTL_MS for a preview, or < NEGATIVE_MS for a cached
            // null. With saved = 1000 and a null preview, clock 30999 is fresh and 31000 triggers
            // a refetch; a clock earlier than saved also refetches.
            if (record != null && record.saved >= 0L && clock >= record.saved && clock - record.saved < if (record.preview == null) NEGATIVE_MS else TTL_MS) return@withLock record.preview.takeIf { currentGeneration() }
            if (!currentGeneration()) return@withLock null
            // Fetch is capped at 5 seconds while the mutex is held. A timeout or error yields
            // null, which is still written as a negative entry; cancellation is rethrown.
            val preview = try { withTimeoutOrNull(5_000L) { fetch(videoId) }?.let { sanitize(it, videoId) } } catch (error: kotlinx.coroutines.CancellationException) { throw error } catch (_: Exception) { null }
            if (currentGeneration()) {
                // The store time is read after the fetch, so slow fetches do not shorten the
                // entry's lifetime.
                val stored = now()
                if (stored >= 0L) {
                    var written = false
                    // commit decides whether the write runs; if it never calls the lambda, written
                    // stays false and null is returned.
                    val entry = commit { if (currentGeneration() && safeRoot()) written = write(file, videoId, Record(stored, preview)) }
                    if (entry && written && currentGeneration()) return@withLock preview
                }
            }
            null
        } }
    }
    /**
     * The generation bump and dirty mark are immediate; the file deletion runs later under the
     * mutex.
     */
    fun clearOwner(owner: String) {
        if (owner.isBlank() || owner.length > 512) return
        val ownerPart = hash(owner)
        generations.computeIfAbsent(ownerPart) { AtomicLong() }.incrementAndGet()
        dirty += ownerPart
        cleanup.launch { mutex.withLock { clearDirty(ownerPart) } }
    }
    /**
     * Deletes every cache and temp file that belongs to the owner hash; must run under the mutex.
     */
    private fun clearDirty(ownerPart: String) {
        if (ownerPart !in dirty || !safeRoot()) return
        try {
            // An existing but unlistable root leaves the owner marked dirty.
            val files = root.listFiles() ?: if (root.exists()) return else emptyArray<File>()
            // The ownedName check ensures that only files in this cache's naming scheme are
            // deleted.
            files.filter { it.name.startsWith("$ownerPart-") && ownedName(it.name) }.forEach { Files.deleteIfExists(it.toPath()) }
            // Cleared only after every deletion succeeds; any exception leaves the owner dirty for
            // a later retry.
            dirty.remove(ownerPart)
        } catch (_: Exception) { Unit }
    }
    // Rejects a root with a symbolic link anywhere along its path.
    private fun safeRoot(): Boolean = try {
        // Each component of the normalized absolute path is checked, from the filesystem root
        // downward.
        val path = root.toPath().toAbsolutePath().normalize()
        var current = path.root
        var safe = true
        path.forEach { current = current.resolve(it); if (Files.isSymbolicLink(current)) safe = false }
        // A missing root is accepted because write creates it later; an existing one must be a
        // real directory.
        safe && (!Files.exists(path, LinkOption.NOFOLLOW_LINKS) || Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
    } catch (_: Exception) { false }
    /**
     * Examines at most 64 entries per call, in directory-stream order, so a large directory is
     * pruned over several loads.
     */
    private fun pruneExpired(clock: Long) {
        if (!safeRoot() || !Files.isDirectory(root.toPath(), LinkOption.NOFOLLOW_LINKS)) return
        runCatching {
            Files.newDirectoryStream(root.toPath()) { ownedName(it.fileName.toString()) && it.fileName.toString().endsWith(".json") }.use { paths ->
                paths.asSequence().take(64).forEach { path ->
                    if (!safeRoot()) return@use
                    // Symbolic links with cache-like names are removed without being followed.
                    if (Files.isSymbolicLink(path)) { Files.deleteIfExists(path); return@forEach }
                    if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) return@forEach
                    // I/O errors skip the file, so a transient read failure does not delete it;
                    // parse or format failures give null and the file is deleted.
                    val record = try { read(path.toFile(), null, throwIo = true) } catch (_: IOException) { return@forEach }
                    // && binds tighter than ||: unreadable records and negative saved times are
                    // always deleted, while a clock earlier than saved keeps the entry.
                    if (record == null || record.saved < 0L || clock >= record.saved && clock - record.saved >= if (record.preview == null) NEGATIVE_MS else TTL_MS) {
                        if (safeRoot()) Files.deleteIfExists(path)
                    }
                }
            }
        }
    }
    private data class Record(val saved: Long, val preview: YouTubePreview113?)
    /**
     * A null videoId accepts any valid id, which prune uses. Any mismatch gives null, and I/O
     * errors are rethrown only when throwIo is set.
     */
    private fun read(file: File, videoId: String?, throwIo: Boolean = false): Record? = try {
        if (!safeRoot() || !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) || file.length() > MAX_BYTES) null else {
            // Reads at most MAX_BYTES + 1 bytes, so a file that grew after the length check is
            // still caught as oversized.
            val bytes = Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS).use { input -> val out = ByteArrayOutputStream(); val buffer = ByteArray(2048); while (out.size() <= MAX_BYTES) { val read = input.read(buffer, 0, minOf(buffer.size, MAX_BYTES + 1 - out.size())); if (read < 0) break; out.write(buffer, 0, read) }; out.toByteArray() }
            if (bytes.size > MAX_BYTES) null else {
                val root = json.parseToJsonElement(bytes.toString(Charsets.UTF_8)).jsonObject
                val id = root["videoId"]?.jsonPrimitive?.takeIf { it.isString }?.content ?: return null
                // The key set must match exactly; extra or missing keys invalidate the record.
                if (root.keys != setOf("schema", "videoId", "saved", "preview")) null else {
                    // schema must be the number 1, not the string "1", and the file name's suffix
                    // must be the hash of the stored id.
                    if (root["schema"]?.jsonPrimitive?.isString != false || root["schema"]?.jsonPrimitive?.intOrNull != 1 || !YouTubeLinks113.validId(id) || videoId != null && id != videoId || !file.name.endsWith("-${hash(id)}.json")) null else {
                        // saved must be a JSON number that fits in a Long.
                        val savedPrimitive = root.getValue("saved").jsonPrimitive; if (savedPrimitive.isString) null else {
                            val saved = savedPrimitive.longOrNull ?: return null
                            val preview = when (val value = root.getValue("preview")) {
                                JsonNull -> null
                                is JsonObject -> {
                                    if (value.keys != setOf("title", "author", "thumbnailUrl")) return null
                                    // A failing require throws, which the outer catch turns into a
                                    // null record.
                                    fun nullable(key: String): String? { val part = value.getValue(key); require(part == JsonNull || part is JsonPrimitive && part.isString); return if (part == JsonNull) null else part.jsonPrimitive.content }
                                    val title = value.getValue("title").jsonPrimitive.takeIf { it.isString }?.content ?: return null
                                    val raw = YouTubePreview113(title, nullable("author"), nullable("thumbnailUrl"))
                                    // A stored preview must already be in sanitized form; a title
                                    // saved as " x" trims to "x", no longer equals raw, and is
                                    // rejected.
                                    sanitize(raw, id)?.takeIf { it == raw } ?: return null
                                }
                                else -> return null
                            }
                            Record(saved, preview)
                        }
                    }
                }
            }
        }
    } catch (error: IOException) { if (throwIo) throw error; null } catch (_: Exception) { null }
    /**
     * Writes to a temp file in root, then moves it over the target so readers see either the old
     * or the new file.
     */
    private fun write(file: File, videoId: String, record: Record): Boolean {
        var temp: File? = null
        return try {
            if (!safeRoot() || Files.isSymbolicLink(file.toPath())) return false
            val bytes = buildJsonObject {
                put("schema", 1); put("videoId", videoId); put("saved", record.saved)
                put("preview", record.preview?.let { buildJsonObject { put("title", it.title); put("author", it.author); put("thumbnailUrl", it.thumbnailUrl) } } ?: JsonNull)
            }.toString().toByteArray(Charsets.UTF_8)
            if (bytes.size > MAX_BYTES) false else {
                Files.createDirectories(root.toPath())
                if (!safeRoot()) return false
                // The temp name is "<owner>-<video>-<random>.tmp", which ownedName also matches,
                // so clearDirty removes leftover temp files.
                temp = Files.createTempFile(root.toPath(), file.name.removeSuffix(".json") + "-", ".tmp").toFile()
                temp.outputStream().use { it.write(bytes) }
                if (!safeRoot() || Files.isSymbolicLink(file.toPath())) return false
                // If the filesystem cannot move atomically, this throws and the write reports
                // false.
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                // Keeps the entry just written plus the most recently modified ones, up to 64.
                root.listFiles().orEmpty().filter { ownedName(it.name) && it.name.endsWith(".json") }.sortedWith(compareByDescending<File> { it == file }.thenByDescending { it.lastModified() }).drop(64).forEach { Files.deleteIfExists(it.toPath()) }
                true
            }
        } catch (_: Exception) { false } finally { temp?.let { owned -> runCatching { if (safeRoot()) Files.deleteIfExists(owned.toPath()) } } }
    }
    // Control characters and bidirectional embedding/isolate marks.
    private fun sanitizeUnsafe(value: String) = value.any { it.isISOControl() || it.code in 0x202A..0x202E || it.code in 0x2066..0x2069 }
    /**
     * Control or bidi characters reject the whole preview. The trimmed title must be 1..200
     * characters; an author that is blank or over 160 becomes null.
     */
    private fun sanitize(value: YouTubePreview113, videoId: String): YouTubePreview113? {
        if (sanitizeUnsafe(value.title) || value.author?.let(::sanitizeUnsafe) == true) return null
        val title = value.title.trim().takeIf { it.length in 1..200 } ?: return null
        val author = value.author?.trim()?.takeIf { it.length in 1..160 }
        value.thumbnailUrl?.let { url ->
            if (url.length > 256) return null
            val uri = runCatching { URI(url) }.getOrNull() ?: return null
            if (uri.scheme != "https" || uri.host != "i.ytimg.com" || uri.rawAuthority != uri.host || uri.rawUserInfo != null || uri.port != -1 || uri.rawQuery != null || uri.rawFragment != null || Regex("/vi/$videoId/(default|mqdefault|hqdefault|sddefault|maxresdefault)\\.jpg").matches(uri.rawPath.orEmpty()).not()) return null
        }
        return value.copy(title = title, author = author)
    }
    // Cache entries are "<owner hash>-<video hash>.json", temp files add a random suffix and ".tmp".
    private fun ownedName(name: String) = name.matches(Regex("[a-f0-9]{64}-[a-f0-9]{64}(\\.json|-[A-Za-z0-9_-]+\\.tmp)"))
    /**
     * TTL_MS is 604,800,000 ms (seven days); NEGATIVE_MS keeps a failed fetch cached for 30
     * seconds.
     */
    private companion object { const val MAX_BYTES = 16_384; const val TTL_MS = 7L * 24L * 60L * 60L * 1_000L; const val NEGATIVE_MS = 30_000L }
    /**
     * Produces 64 lowercase hex characters, the form ownedName expects for both name parts.
     */
    private fun hash(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { byte -> "%02x".format(byte) }
}
