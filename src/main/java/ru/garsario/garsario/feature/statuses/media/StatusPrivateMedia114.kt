/*
 * Fetches access-controlled story media (photos, a leading prefix of a video, and ranged video
 * chunks) from the configured API host using the current bearer token, and keeps a disk cache
 * bounded by size, file count and age. Each network request and cache access is tied to a
 * StatusMediaOwner114 captured from the token snapshot and the owner id. captureOwner, fence and
 * bearer compare that owner with a fresh capture under the tokens monitor, and a mismatch ends the
 * operation, mostly as CancellationException. Disk work is serialised by cacheLock: lookups go
 * through root() and safeFile, and writes call trim, stage bytes in a temp file, then rename it
 * into place inside the caller's commit gate and fence. Callers capture an owner first, then pass
 * it with a commit gate to obtain, videoRequest or the chunk cache methods.
 */
package ru.garsario.garsario.feature.statuses.media

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.config.AppConfig

/**
 * ownerId is read again on every captureOwner, and its value becomes part of each captured owner.
 */
class StatusPrivateMedia114(
    rootProvider: () -> File,
    private val tokens: TokenStorage,
    bare: OkHttpClient,
    private val ownerId: () -> String?
) {
    /**
     * Fixed-directory form: the provider lambda simply returns the given directory.
     */
    constructor(
        directory: File,
        tokens: TokenStorage,
        bare: OkHttpClient,
        ownerId: () -> String?
    ) : this({ directory }, tokens, bare, ownerId)

    /**
     * Resolved on first access, which happens inside root(), so rootProvider is not called during
     * construction.
     */
    private val directory: File by lazy(rootProvider)
    private val cacheLock = Mutex()
    /**
     * Derived from the caller's client with HTTP caching, redirect following and authenticator
     * retries switched off, so each response comes from the exact validated URL and the bearer
     * header is never replayed to a redirect target. callTimeout bounds each whole exchange, body
     * included, to TRANSFER_SECONDS.
     */
    internal val client: OkHttpClient = bare.newBuilder()
        .cache(null)
        .followRedirects(false)
        .followSslRedirects(false)
        .authenticator(Authenticator.NONE)
        .callTimeout(TRANSFER_SECONDS, TimeUnit.SECONDS)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    companion object {
        // Total bytes the cache may hold, 64 MiB, counting the file about to be written; trim also
        // keeps the count of existing files below 256 before a write.
        const val CACHE_BYTES = 64L * 1024L * 1024L
        // 24 hours. A cached or staged file whose age falls outside 0..TTL_MS, including one dated
        // in the future, is treated as expired.
        const val TTL_MS = 24L * 60L * 60L * 1_000L
        private const val TRANSFER_SECONDS = 10L
        private val base = AppConfig.API_BASE_URL.toHttpUrl()
        // Largest whole video accepted, 28 MiB. Chunks are at most 8 MiB, so a full-size video
        // needs at least four chunks.
        private const val VIDEO_LIMIT = 28L * 1_024L * 1_024L
        private const val VIDEO_CHUNK = 8L * 1_024L * 1_024L
        // Lowercase SHA-256 hex of the string's UTF-8 bytes, always 64 characters, which is the
        // name shape safeFile requires.
        private fun hex(value: String): String = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

        // Accepts only a Content-Range that starts at byte 0 and covers either exactly maxBytes or
        // the whole file if it is shorter. With maxBytes 100: "bytes 0-99/500" passes because 99 +
        // 1 == min(500, 100); "bytes 0-49/50" passes; "bytes 0-49/500" fails because 50 != 100.
        internal fun validRange(value: String?, maxBytes: Long): Boolean { return Regex("bytes 0-([0-9]+)/([0-9]+)").matchEntire(value ?: return false)?.let {
            val end = it.groupValues[1].toLongOrNull() ?: return false
            val total = it.groupValues[2].toLongOrNull() ?: return false
            end in 0 until maxBytes && total > end && end + 1 == minOf(total, maxBytes)
        } ?: false }

        // Confines URLs to the story media endpoint on the configured API origin; any violation
        // throws IllegalArgumentException from require.
        fun protectedUrl(value: String): HttpUrl {
            val parsed = when {
                // A leading slash means a path on the API base. Anything else must parse as an
                // absolute URL, and toHttpUrl throws IllegalArgumentException if it does not.
                value.startsWith('/') -> base.resolve(value)
                else -> value.toHttpUrl()
            } ?: throw IllegalArgumentException("status_media_url")
            require(
                parsed.scheme == "https" && parsed.host == base.host && parsed.port == base.port &&
                    parsed.username.isEmpty() && parsed.password.isEmpty() && parsed.query == null &&
                    parsed.fragment == null
            )
            // Percent escapes are refused outright, so no encoded slash or dot can get past the
            // segment check below.
            require(parsed.encodedPath.startsWith("/api/statuses/stories/media/") && !parsed.encodedPath.contains('%'))
            // After the prefix, the path must be exactly one id of 1 to 128 characters from A-Z,
            // a-z, 0-9, _ and -, followed by /original or /thumb, for example abc_1/thumb.
            require(
                parsed.encodedPath.removePrefix("/api/statuses/stories/media/")
                    .matches(Regex("[A-Za-z0-9_-]{1,128}/(original|thumb)"))
            )
            // The raw input is checked too, so backslashes and . or .. segments are refused even
            // where URL parsing would have normalised them away.
            require(!value.contains('\\') && !value.contains('%') && !Regex("(^|/)\\.{1,2}(/|$)").containsMatchIn(value))
            return parsed
        }

        // The owner id is length-prefixed, so id abc gives 3:abc:..., which fixes where the id
        // ends. A new owner or auth generation gives new keys, so older entries are no longer
        // looked up; trim removes them once they expire or space is needed.
        fun cacheKey(owner: StatusMediaOwner114, url: HttpUrl, kind: StatusMediaKind114): String =
            hex("${owner.ownerId.length}:${owner.ownerId}:${owner.authGeneration}:$kind:$url")

        // Rejects chunk bounds that videoRequest would also refuse. For example, total 20 MiB with
        // start 0 and end 8 MiB passes, but end 9 MiB fails because the span exceeds VIDEO_CHUNK,
        // and only /original URLs are allowed.
        internal fun videoChunkKey(owner: StatusMediaOwner114, url: HttpUrl, start: Long, end: Long, total: Long): String {
            protectedUrl(url.toString())
            require(
                url.encodedPath.endsWith("/original") && total in 1..VIDEO_LIMIT &&
                    start in 0 until end && end <= total && end - start <= VIDEO_CHUNK
            )
            // Built on the VideoPrefix key, so chunk entries are scoped by the same owner,
            // generation and URL.
            return hex("${cacheKey(owner, url, StatusMediaKind114.VideoPrefix)}:chunk:$start:$end:$total")
        }
    }

    /**
     * Returns null when there is no non-blank access token or owner id, so no media work can start
     * without both.
     */
    fun captureOwner(): StatusMediaOwner114? = synchronized(tokens) {
        val snapshot = tokens.snapshot()
        val id = ownerId()
        if (!snapshot.access.isNullOrBlank() && !id.isNullOrBlank()) StatusMediaOwner114(id, snapshot.epoch) else null
    }

    /**
     * Runs action only when a fresh capture still equals owner, with the tokens monitor held for
     * both the check and the action. An empty action is used throughout as a pure liveness check.
     */
    fun fence(owner: StatusMediaOwner114, action: () -> Unit): Boolean = synchronized(tokens) {
        if (captureOwner() != owner) {
            false
        } else {
            action()
            true
        }
    }

    /**
     * Reads the owner check and the token in one critical section, so the returned token belongs
     * to the owner that was checked.
     */
    internal fun bearer(owner: StatusMediaOwner114): String = synchronized(tokens) {
        if (captureOwner() != owner) {
            throw CancellationException("status_media_retired")
        }
        tokens.snapshot().access ?: throw CancellationException("status_media_retired")
    }

    /**
     * Blocking request for video. It sends HEAD when start is null and a single Range GET
     * otherwise. On success it returns the response still open, and the caller must close it. On
     * any rejection it closes the response and throws.
     */
    internal fun videoRequest(owner: StatusMediaOwner114, url: HttpUrl, start: Long? = null, end: Long? = null, total: Long? = null, register: (Call) -> Unit): Response {
        protectedUrl(url.toString())
        require(url.encodedPath.endsWith("/original"))
        val request = Request.Builder().url(url)
            .header("Authorization", "Bearer ${bearer(owner)}")
            .header("Accept-Encoding", "identity")
            .header("Cache-Control", "no-store")
        if (start == null) {
            request.head()
        } else {
            require(total != null && total in 1..VIDEO_LIMIT && end != null && start in 0 until end && end <= total && end - start <= VIDEO_CHUNK)
            // HTTP ranges are inclusive while end here is exclusive: start 0, end 8388608 is sent
            // as bytes=0-8388607.
            request.header("Range", "bytes=$start-${end - 1}")
        }
        val call = client.newCall(request.build())
        // The call is handed out before execute so the caller can cancel it while it blocks.
        register(call)
        val response = call.execute()
        try {
            // If the owner changed during the exchange, fence returns false and the flow falls
            // through to the generic rejection below.
            if (fence(owner) {}) {
                val encoding = response.header("Content-Encoding")
                if ((encoding == null || encoding == "identity") && response.header("Content-Type")?.substringBefore(';') == "video/mp4") {
                    if (start == null) {
                        // A missing or unparsable Content-Length gives null, which is not in the
                        // range, so the HEAD is rejected.
                        if (response.code == 200 && response.header("Content-Length")?.toLongOrNull() in 1..VIDEO_LIMIT) return response
                        throw IOException("status_video_head_rejected")
                    }
                    // The response must contain exactly one Content-Range and one Content-Length
                    // header, each matching the requested span, and the body length must agree
                    // with them.
                    if (response.code == 206 && response.headers.values("Content-Range") == listOf("bytes $start-${end!! - 1}/$total") &&
                        response.headers.values("Content-Length") == listOf((end - start).toString()) &&
                        response.body.contentLength() == end - start
                    ) return response
                    throw IOException("status_video_range_rejected")
                }
            }
            throw IOException("status_video_response_rejected")
        } catch (failure: Exception) {
            // Covers both the rejections above and failures while reading headers, so a refused
            // response never leaks its connection.
            response.close()
            throw failure
        }
    }

    /**
     * Moves all blocking file and lock work onto the IO dispatcher.
     */
    suspend fun obtain(
        owner: StatusMediaOwner114,
        request: StatusMediaRequest114,
        commit: (() -> Unit) -> Boolean
    ): ByteArray = withContext(Dispatchers.IO) { obtainOnIo(owner, request, commit) }

    /**
     * Returns a cached chunk, or null when none is usable. Ownership is checked before authorize
     * runs and again under the lock, because the file can change while cacheLock is released for
     * authorize.
     */
    internal fun cachedVideoChunk(
        owner: StatusMediaOwner114,
        url: HttpUrl,
        start: Long,
        end: Long,
        total: Long,
        commit: (() -> Unit) -> Boolean,
        authorize: () -> Unit
    ): ByteArray? = runBlocking {
        // A path that exists but fails safeFile, such as a symlink or a directory, is an error
        // rather than a cache miss. A missing file has lastModified 0, so it fails the age test
        // and yields null.
        val file = cacheLock.withLock {
            val root = root()
            File(root, "${StatusPrivateMedia114.videoChunkKey(owner, url, start, end, total)}.bin")
                .also { if (Files.exists(it.toPath(), LinkOption.NOFOLLOW_LINKS) && !safeFile(root, it)) throw IOException("status_media_cache_path") }
                .takeIf { safeFile(root, it) && it.length() == end - start && System.currentTimeMillis() - it.lastModified() in 0..TTL_MS }
        } ?: return@runBlocking null
        // A false from commit or fence means the owner was retired; this is reported as
        // cancellation, not as a miss.
        if (!commit {} || !fence(owner) {}) throw CancellationException("status_media_retired")
        authorize()
        cacheLock.withLock {
            val root = root()
            if (Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS) && !safeFile(root, file)) throw IOException("status_media_cache_path")
            if (!safeFile(root, file)) return@runBlocking null
            val size = file.length()
            // Size and age are checked again because trim or a writer may have removed or replaced
            // the file in the meantime.
            if (size != end - start || System.currentTimeMillis() - file.lastModified() !in 0..TTL_MS) return@runBlocking null
            if (!commit {} || !fence(owner) {}) throw CancellationException("status_media_retired")
            Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS).use { input ->
                ByteArrayOutputStream().also { output -> StatusMediaBounds114.copy(input, output, end - start) }.toByteArray()
            }.also {
                // Guards against a file that shrank between the length check and the read.
                if (it.size.toLong() != end - start) throw IOException("status_video_incomplete_cache")
                if (!commit {} || !fence(owner) {}) throw CancellationException("status_media_retired")
            }
        }
    }

    /**
     * Stores one chunk under its chunk key. The size check up front keeps the stored length
     * consistent with the length that cachedVideoChunk expects.
     */
    internal fun retainVideoChunk(owner: StatusMediaOwner114, url: HttpUrl, start: Long, end: Long, total: Long, bytes: ByteArray, commit: (() -> Unit) -> Boolean): Unit = runBlocking {
        require(bytes.size.toLong() == end - start)
        cacheLock.withLock {
            if (!commit {} || !fence(owner) {}) throw CancellationException("status_media_retired")
            val root = root()
            val target = File(root, "${StatusPrivateMedia114.videoChunkKey(owner, url, start, end, total)}.bin")
            if (Files.exists(target.toPath(), LinkOption.NOFOLLOW_LINKS) && !safeFile(root, target)) throw IOException("status_media_cache_path")
            // Space for bytes.size is made before staging, so the rename cannot push the cache
            // past CACHE_BYTES.
            trim(root, bytes.size.toLong(), System.currentTimeMillis(), target)
            // Staging happens in the cache root itself, so renameTo stays on the same filesystem.
            // trim's ownStage check matches leftover files with this prefix.
            val temp = File.createTempFile("stage114_", ".tmp", root)
            try {
                temp.outputStream().use { it.write(bytes) }
                // Move the staged file into place only while the owner is still current.
                if (!commit {
                        if (!fence(owner) {
                                if (!safeStatusCachePath114(root) || Files.exists(target.toPath(), LinkOption.NOFOLLOW_LINKS) && !safeFile(root, target)) throw IOException("status_media_cache_path")
                                if (target.exists() && !target.delete()) throw IOException("status_media_cache_replace")
                                if (!temp.renameTo(target)) throw IOException("status_media_cache_commit")
                            }) throw CancellationException("status_media_retired")
                    }) throw CancellationException("status_media_retired")
            } finally {
                // After a successful rename the temp path no longer exists. Otherwise this removes
                // the staged copy on any failure or retirement.
                temp.delete()
            }
        }
    }

    /**
     * Confirms access with a HEAD request, then serves a fresh cached copy or downloads, caches
     * and returns the body. The download runs while cacheLock is held, so other cache work on this
     * instance waits for it.
     */
    private suspend fun obtainOnIo(
        owner: StatusMediaOwner114,
        request: StatusMediaRequest114,
        commit: (() -> Unit) -> Boolean
    ): ByteArray {
        // Invalid keys fail here with IllegalArgumentException before any token is read.
        val url = protectedUrl(request.key)
        currentCoroutineContext().ensureActive()
        if (!commit {}) throw CancellationException("status_media_retired")
        // A HEAD request confirms access before any cached copy is served.
        transfer(owner, url, request, true)
        currentCoroutineContext().ensureActive()
        if (!commit {} || !fence(owner) {}) throw CancellationException("status_media_retired")
        // Ownership is checked again after taking the lock, because waiting for cacheLock can
        // outlast a sign-out.
        return cacheLock.withLock {
            currentCoroutineContext().ensureActive()
            if (!commit {} || !fence(owner) {}) throw CancellationException("status_media_retired")
            val root = root()
            val file = File(root, "${cacheKey(owner, url, request.kind)}.bin")
            if (Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS) && !safeFile(root, file)) throw IOException("status_media_cache_path")
            val now = System.currentTimeMillis()
            // A file is served only if it is non-empty, no larger than request.maxBytes and no
            // older than TTL_MS.
            if (safeFile(root, file) && file.length() in 1..request.maxBytes &&
                now - file.lastModified() in 0..TTL_MS
            ) {
                return@withLock Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS).use { input ->
                    ByteArrayOutputStream().also { output -> StatusMediaBounds114.copy(input, output, request.maxBytes) }
                }.toByteArray().also {
                    currentCoroutineContext().ensureActive()
                    if (!commit {} || !fence(owner) {}) throw CancellationException("status_media_retired")
                }
            }
            // Reached on a cache miss or stale entry. now was taken before the download and is
            // reused by trim.
            val bytes = transfer(owner, url, request, false)
            currentCoroutineContext().ensureActive()
            if (!commit {} || !fence(owner) {}) throw CancellationException("status_media_retired")
            // Runs only after the owner is re-checked, so no space is freed for a retired owner.
            trim(root, bytes.size.toLong(), now, file)
            val temp = File.createTempFile("stage114_", ".tmp", root)
            try {
                temp.outputStream().use { it.write(bytes) }
                currentCoroutineContext().ensureActive()
                // The same gated rename as for chunks: it happens only inside both commit and
                // fence, and a false from either is reported as cancellation.
                if (!commit {
                        if (!fence(owner) {
                                if (!safeStatusCachePath114(root) || Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS) && !safeFile(root, file)) throw IOException("status_media_cache_path")
                                if (file.exists() && !file.delete()) throw IOException("status_media_cache_replace")
                                if (!temp.renameTo(file)) throw IOException("status_media_cache_commit")
                            }) throw CancellationException("status_media_retired")
                    }) throw CancellationException("status_media_retired")
                // The downloaded bytes are returned even though the cache file was just written,
                // so no second read is needed.
                bytes
            } finally {
                temp.delete()
            }
        }
    }

    /**
     * Makes sure the cache directory exists as a real directory and returns it. Every cache path
     * is built from this result.
     */
    internal fun root(): File {
        if (!safeStatusCachePath114(directory)) throw IOException("status_media_cache_path")
        // With NOFOLLOW_LINKS, a symlink at this path counts as existing but not as a directory,
        // so it is refused instead of followed.
        if (Files.exists(directory.toPath(), LinkOption.NOFOLLOW_LINKS) && !Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS)) throw IOException("status_media_cache_path")
        if (!Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS) && !directory.mkdirs()) throw IOException("status_media_cache_unavailable")
        return directory
    }

    /**
     * Only plain, non-symlink files named with 64 hex characters plus .bin that sit directly in
     * root count as cache entries.
     */
    private fun safeFile(root: File, file: File): Boolean = safeStatusCachePath114(file) && Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) && file.name.matches(Regex("[a-f0-9]{64}\\.bin")) && file.absoluteFile.parentFile == root.absoluteFile
    /**
     * Matches leftover staging files from interrupted writes, so trim can age them out.
     */
    private fun ownStage(root: File, file: File): Boolean = safeStatusCachePath114(file) && Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) && file.name.matches(Regex("stage114_[0-9]+\\.tmp")) && file.absoluteFile.parentFile == root.absoluteFile

    /**
     * Deletes expired entries, then deletes the oldest remaining ones until reserve more bytes fit
     * and fewer than 256 files remain. It throws if room still cannot be made.
     */
    internal fun trim(root: File, reserve: Long, now: Long, replacing: File) {
        val candidates = root.listFiles().orEmpty().filter { safeFile(root, it) || ownStage(root, it) }
        // Only files this class recognises are ever deleted; any other file in root is left alone.
        candidates.forEach { if (now - it.lastModified() !in 0..TTL_MS && !it.delete()) throw IOException("status_media_cache_trim") }
        val files = candidates.filter { it.exists() }.sortedBy { it.lastModified() }
        var remaining = files.sumOf { it.length() }
        var count = files.size
        for (file in files) {
            // For example, 60 MiB stored plus a reserve of 8 MiB makes 68 MiB, so the oldest files
            // are deleted until at most 56 MiB remain. With 256 files, one is deleted even when
            // bytes fit.
            if (remaining + reserve <= CACHE_BYTES && count < 256) break
            val size = file.length()
            if (!file.delete()) throw IOException("status_media_cache_trim")
            remaining -= size
            count -= 1
        }
        // Reached when reserve alone exceeds CACHE_BYTES, since every candidate has been deleted
        // by then.
        if (remaining + reserve > CACHE_BYTES) throw IOException("status_media_cache_limit")
        // A file at the target that is not a valid entry would be overwritten by the rename, so it
        // is refused.
        if (replacing.exists() && !safeFile(root, replacing)) throw IOException("status_media_cache_path")
    }

    /**
     * Asynchronous GET or HEAD bridged into a cancellable coroutine. It resumes with the body
     * bytes, with an empty array for HEAD, or with CancellationException or an IOException.
     */
    private suspend fun transfer(owner: StatusMediaOwner114, url: HttpUrl, request: StatusMediaRequest114, head: Boolean): ByteArray = suspendCancellableCoroutine { continuation ->
        val access = synchronized(tokens) {
            if (captureOwner() != owner) null else tokens.snapshot().access
        }
        // A retired owner or a missing token resumes with cancellation before any request is
        // built.
        if (access.isNullOrBlank()) {
            continuation.resumeWithException(CancellationException("status_media_retired")); return@suspendCancellableCoroutine
        }
        val builder = Request.Builder().url(url)
            .header("Authorization", "Bearer $access")
            .header("Cache-Control", "no-store")
            .header("Accept-Encoding", "identity")
        if (head) builder.head()
        else if (request.kind == StatusMediaKind114.VideoPrefix) builder.header("Range", "bytes=0-${request.maxBytes - 1L}")
        val call = client.newCall(builder.build())
        // Holds the live response so that coroutine cancellation can close it as well as cancel
        // the call.
        val active = AtomicReference<Response?>()
        continuation.invokeOnCancellation {
            call.cancel()
            active.get()?.close()
        }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Transport details are replaced by a fixed message.
                if (continuation.isActive) continuation.resumeWithException(IOException("status_media_transport_failed"))
            }

            override fun onResponse(call: Call, response: Response) {
                active.set(response)
                try {
                    val bytes = response.use { value ->
                        if (!continuation.isActive || !fence(owner) {}) throw CancellationException("status_media_retired")
                        // HEAD must return 200 exactly. GET accepts a full 200 or a partial 206.
                        if (if (head) value.code != 200 else value.code !in listOf(200, 206)) throw IOException("status_media_authorization_or_status")
                        val encoding = value.header("Content-Encoding")
                        if (encoding != null && encoding != "identity") throw IOException("status_media_encoding")
                        // HEAD needs only the status and encoding checks; its body is never read.
                        if (head) return@use ByteArray(0)
                        val body = value.body
                        val media = body.contentType()?.let { "${it.type}/${it.subtype}" }
                        if (request.kind == StatusMediaKind114.Photo && media !in listOf("image/jpeg", "image/png", "image/webp") ||
                            request.kind == StatusMediaKind114.VideoPrefix && media != "video/mp4"
                        ) throw IOException("status_media_type")
                        // A 206 is valid only for a video prefix whose Content-Range passes
                        // validRange.
                        if (value.code == 206 && (
                                request.kind != StatusMediaKind114.VideoPrefix ||
                                    !validRange(value.header("Content-Range"), request.maxBytes)
                                )
                        ) throw IOException("status_media_range")
                        // A declared length of -1 (unknown) passes here, and the read loop
                        // enforces the limit instead.
                        if (body.contentLength() > request.maxBytes) throw IOException("status_media_payload_limit")
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(16 * 1_024)
                        body.byteStream().use { input ->
                            while (true) {
                                if (!continuation.isActive || !fence(owner) {}) throw CancellationException("status_media_retired")
                                val before = output.size()
                                val remaining = request.maxBytes - before
                                // Asks for up to remaining + 1 bytes so that an oversize body is
                                // detected. With maxBytes 100 and 100 already read, a read of 1
                                // byte exceeds remaining 0 and throws.
                                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining + 1).toInt())
                                if (read < 0) break
                                // A read of 0 bytes is treated as a failure instead of a possible
                                // endless loop.
                                if (read <= 0 || read > remaining) throw IOException("status_media_payload_limit")
                                output.write(buffer, 0, read)
                            }
                        }
                        val observed = output.size().toLong()
                        // The body must be non-empty and, when a length was declared, must match
                        // it exactly.
                        if (observed == 0L || body.contentLength() >= 0 && observed != body.contentLength()) throw IOException("status_media_incomplete")
                        // For a partial response, the observed byte count must match the end of
                        // the announced range plus one.
                        if (value.code == 206 &&
                            value.header("Content-Range")?.substringAfter("bytes 0-")?.substringBefore('/')?.toLongOrNull()?.let { it + 1 == observed } != true
                        ) throw IOException("status_media_incomplete_range")
                        output.toByteArray()
                    }
                    if (continuation.isActive) continuation.resume(bytes)
                } catch (failure: Exception) {
                    if (continuation.isActive) {
                        // Cancellation is passed on unchanged. Every other failure, including the
                        // specific checks above, is reported as one fixed rejection message.
                        val mapped = when (failure) {
                            is CancellationException -> failure
                            else -> IOException("status_media_response_rejected")
                        }
                        continuation.resumeWithException(mapped)
                    }
                } finally {
                    active.set(null)
                }
            }
        })
    }
}
