/*
 * Loads YouTube thumbnails through Coil, using one ImageLoader per week bucket with its own disk
 * cache directory. The loader is kept under a lock. When the week changes, a new loader replaces
 * it, and the old loader is shut down while older bucket directories are cleaned in the
 * background. URLs are filtered both in Coil and in OkHttp, and response bodies are capped at 2
 * MiB. Cache paths that contain any symbolic link are refused.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

import android.content.Context
import coil3.ComponentRegistry
import coil3.ImageLoader
import coil3.Uri
import coil3.decode.BitmapFactoryDecoder
import coil3.disk.DiskCache
import coil3.intercept.Interceptor
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.CachePolicy
import coil3.request.ErrorResult
import coil3.request.ImageResult
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okio.Path.Companion.toOkioPath
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

/**
 * rootFactory resolves the cache root lazily on first use. now is the clock used for week buckets,
 * and testOrigin113 can admit one loopback origin.
 */
@Singleton class YouTubeThumbnailLoader113 private constructor(client: OkHttpClient, rootFactory: () -> File, private val now: () -> Long, private val testOrigin113: HttpUrl? = null) {
    constructor(client: OkHttpClient, root: File, now: () -> Long, testOrigin113: HttpUrl? = null) : this(client, {root}, now, testOrigin113)
    @Inject constructor(@ApplicationContext context: Context, @Named("bare") bare: OkHttpClient) : this(bare, {File(trustedAndroidCacheBase113(context), "youtube_thumb113")}, System::currentTimeMillis)
    /**
     * current pairs a week bucket with its loader and is read or replaced only under lock. scope
     * runs the cleanup jobs.
     */
    private var current: Pair<Long, ImageLoader>? = null; private val root by lazy(rootFactory); private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO); private val lock = Any()
    /**
     * Rejects disallowed URLs before sending, refuses bodies that declare more than 2 MiB, and
     * wraps the rest so a body of unknown length (-1) is still cut off while reading.
     */
    private val http = publicYouTubeHttpClient113(client).newBuilder().addInterceptor { chain -> if (!allowed(chain.request().url.toString())) throw java.io.IOException("youtube_thumbnail_unavailable"); chain.proceed(chain.request()).let { response -> val body = response.body; if (body.contentLength() > 2_097_152) { response.close(); throw java.io.IOException("youtube_thumbnail_too_large") }; response.newBuilder().body(boundedYouTubeThumbnailBody113(body)).build() } }.build()
    suspend fun imageLoader(context: Context): ImageLoader = withContext(Dispatchers.IO) { synchronized(lock) {
        // One loader and disk cache directory per week
        val bucket = now().coerceAtLeast(0) / 604_800_000L; current?.let { if (it.first == bucket) return@synchronized it.second }
        val stale = current?.second; val app = context.applicationContext
        val loader = ImageLoader.Builder(app).memoryCache(null as MemoryCache?).logger(null)
            .diskCache { val directory = File(root, bucket.toString()); if (!safeThumbnailPath113(directory)) null else DiskCache.Builder().directory(directory.toOkioPath()).maxSizeBytes(8L * 1024L * 1024L).build() }
            .components(ComponentRegistry.Builder().add(BitmapFactoryDecoder.Factory()).add(OkHttpNetworkFetcherFactory(callFactory = { http }), Uri::class)
                .add(object : Interceptor { override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
                    val value = chain.request.data as? String
                    if (value == null || !allowed(value)) return ErrorResult(null, chain.request, IllegalArgumentException("youtube_thumbnail_unavailable"))
                    // A request through this loader after the week has rolled over skips both
                    // caches, so nothing new lands in a stale bucket.
                    if (now().coerceAtLeast(0) / 604_800_000L != bucket) return chain.withRequest(chain.request.newBuilder().diskCachePolicy(CachePolicy.DISABLED).memoryCachePolicy(CachePolicy.DISABLED).build()).proceed()
                    return chain.proceed()
                } }).build()).build()
        loader.diskCache; current = bucket to loader
        // The old loader is closed off the lock. Cleanup runs only if no newer bucket has replaced
        // this one, and up to eight passes of at most 512 deletions each clear larger leftovers.
        scope.launch {
            stale?.shutdown(); stale?.diskCache?.shutdown()
            synchronized(lock) {
                if (current?.first == bucket) repeat(8) { cleanYouTubeThumbBuckets113(root, bucket) }
            }
        }
        loader
    } }
    /**
     * Accepts only https i.ytimg.com URLs with an 11-character id and a listed image name. The
     * test branch requires a plain-http loopback origin with the same port, no credentials, query
     * or fragment, and an hqdefault.jpg path.
     */
    private fun allowed(value: String) = Regex("https://i\\.ytimg\\.com/vi/[A-Za-z0-9_-]{11}/(default|mqdefault|hqdefault|sddefault|maxresdefault|[0-3])\\.jpg").matches(value) ||
        (testOrigin113?.let { origin -> value.toHttpUrlOrNull()?.let { origin.scheme == "http" && setOf("127.0.0.1", "localhost", "::1").contains(origin.host) && it.scheme == origin.scheme && it.host == origin.host && it.port == origin.port && it.username.isEmpty() && it.password.isEmpty() && it.query == null && it.fragment == null && Regex("/vi/[A-Za-z0-9_-]{11}/hqdefault\\.jpg").matches(it.encodedPath) } } == true)
    /**
     * Clearing current makes the next imageLoader call build a fresh loader.
     */
    internal fun shutdown113() { synchronized(lock) { val stale = current; stale?.second?.shutdown(); stale?.second?.diskCache?.shutdown(); current = null } }
}

/**
 * Same 2 MiB value as the literal in the OkHttp interceptor.
 */
internal const val YOUTUBE_THUMB_RESPONSE_BYTES113 = 2_097_152L

internal const val YOUTUBE_THUMB_BYTES113 = 8_388_608L

internal const val YOUTUBE_THUMB_WEEK113 = 604_800_000L

// Wraps the body so reading fails once more than YOUTUBE_THUMB_RESPONSE_BYTES113 bytes arrive.
internal fun boundedYouTubeThumbnailBody113(body: ResponseBody): ResponseBody =
    object : ResponseBody() {
        private val limited: BufferedSource by lazy {
            object : ForwardingSource(body.source()) {
                private var received = 0L

                override fun read(sink: Buffer, byteCount: Long): Long {
                    // Requests at most one byte past the cap. With received = 2,097,152, only 1
                    // byte is asked for, and if it arrives the read throws.
                    val allowed = minOf(byteCount, YOUTUBE_THUMB_RESPONSE_BYTES113 + 1L - received)
                    val read = super.read(sink, allowed)
                    if (read > 0) received += read
                    if (received > YOUTUBE_THUMB_RESPONSE_BYTES113) {
                        throw IOException("youtube_thumbnail_too_large")
                    }
                    return read
                }
            }.buffer()
        }

        override fun contentType() = body.contentType()

        override fun contentLength() = body.contentLength()

        override fun source(): BufferedSource = limited
    }

// True when no component of the absolute path is a symbolic link.
internal fun safeThumbnailPath113(file: File): Boolean =
    try {
        val path = file.toPath().toAbsolutePath().normalize()
        // Checks each prefix from the root, so /a/b/c tests /a, /a/b and /a/b/c. Components that
        // do not exist are not links and pass.
        var cursor = path.root
        path.all { part ->
            cursor = cursor.resolve(part)
            !Files.isSymbolicLink(cursor)
        }
    } catch (_: Exception) {
        false
    }

// Deletes files from numbered bucket directories other than the current one; returns the number of deleted files.
internal fun cleanYouTubeThumbBuckets113(root: File, currentBucket: Long): Int {
    // Nothing is deleted unless root is a real directory reached without links.
    if (!safeThumbnailPath113(root) || !Files.isDirectory(root.toPath(), LinkOption.NOFOLLOW_LINKS)) return 0
    var deleted = 0
    // Any error stops the walk silently, and the count returned covers the deletions made before
    // it.
    try {
        // Each call examines at most 32 bucket entries and deletes at most 512 files.
        Files.newDirectoryStream(root.toPath()).use { buckets ->
            buckets.asSequence().take(32).forEach bucket@{ bucketPath ->
                if (deleted >= 512) return@bucket
                val name = bucketPath.fileName.toString()
                if (!Regex("[0-9]{1,12}").matches(name)) return@bucket
                val bucket = name.toLongOrNull() ?: return@bucket
                if (bucket == currentBucket) return@bucket
                if (!safeThumbnailPath113(bucketPath.toFile()) ||
                    !Files.isDirectory(bucketPath, LinkOption.NOFOLLOW_LINKS)
                ) return@bucket
                Files.newDirectoryStream(bucketPath).use { files ->
                    files.asSequence().take(512).forEach { file ->
                        if (deleted >= 512 || !safeThumbnailPath113(bucketPath.toFile())) return@forEach
                        if ((Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(file)) &&
                            Files.deleteIfExists(file)
                        ) deleted += 1
                    }
                }
                if (!safeThumbnailPath113(bucketPath.toFile())) return@bucket
                // The bucket directory is removed only once it is empty.
                Files.newDirectoryStream(bucketPath).use { remaining ->
                    if (!remaining.iterator().hasNext()) Files.deleteIfExists(bucketPath)
                }
            }
        }
    } catch (_: Exception) {
    }
    return deleted
}
