/*
 * Fetches private status media through a StatusPrivateMedia114 engine and decodes photos with a
 * Coil loader that caches only in memory. Callers first take an owner from captureOwner and pass
 * it to every later call. Each load reads bytes on the IO dispatcher via engine.obtain and then
 * hands the result out only inside the caller's commit and the engine's fence. A refusal at either
 * gate throws, so a retired owner never receives results. The engine and the image loader are
 * shared by all callers of this singleton.
 */
package ru.garsario.garsario.feature.statuses.media

import android.content.Context
import coil3.ImageLoader
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.request.ImageResult
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject
import ru.garsario.garsario.core.api.TokenStorage

@Singleton
class StatusMediaRuntime114 @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tokens: TokenStorage,
    @Named("bare") bare: OkHttpClient,
) : StatusMediaLoader114 {
    private val engine = StatusPrivateMedia114(
        { File(trustedStatusCacheBase114(context.cacheDir), "stories_media114") },
        tokens,
        bare,
        { try { tokens.cachedUserJson()?.let { JSONObject(it).optString("id").takeIf(String::isNotBlank) } } catch (e: Exception) { null } },
    )
    // Decoded images are kept in memory only; nothing is written to disk.
    private val images by lazy { ImageLoader.Builder(context).memoryCache { MemoryCache.Builder().maxSizeBytes(32L * 1024L * 1024L).build() }.diskCache(null as DiskCache?).diskCachePolicy(CachePolicy.DISABLED).build() }

    fun captureOwner(): StatusMediaOwner114? = engine.captureOwner()
    fun fence(owner: StatusMediaOwner114, action: () -> Unit): Boolean = engine.fence(owner, action)
    /**
     * The default viewerFence just runs the action and reports true. If the engine fence rejects
     * the owner, a CancellationException is thrown from inside the viewer's gate, which cancels
     * that preload step.
     */
    fun preloader(scope: CoroutineScope, viewerFence: (() -> Unit) -> Boolean = { it(); true }): StatusMediaPreloader114 = StatusMediaPreloader114(scope, this, { owner, action -> viewerFence { if (!fence(owner, action)) throw CancellationException("status_media_retired") } })
    fun videoSession(owner: StatusMediaOwner114, commit: (() -> Unit) -> Boolean): StatusVideoSession114 = StatusVideoSession114(owner, engine, commit)

    suspend fun decodePhoto(owner: StatusMediaOwner114, url: String, width: Int, height: Int, commit: (() -> Unit) -> Boolean, onResult: (ImageResult) -> Unit) {
        // Both sides must lie within 1..1600 inclusive; for example, a width of 0 or 1601 throws
        // IllegalArgumentException before any fetch starts.
        require(width in 1..1600 && height in 1..1600)
        val bytes = withContext(Dispatchers.IO) { engine.obtain(owner, StatusMediaRequest114(url, StatusMediaKind114.Photo), commit) }
        // The memory key is built from the owner, the protected form of the URL and the Photo
        // kind.
        val memKey = StatusPrivateMedia114.cacheKey(owner, StatusPrivateMedia114.protectedUrl(url), StatusMediaKind114.Photo)
        val request = ImageRequest.Builder(context)
            .data(bytes)
            .size(width, height)
            .memoryCacheKey(memKey)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.DISABLED)
            .build()
        val result = images.execute(request)
        // The inner throw covers a refused fence and the outer throw covers a refused commit, so
        // onResult runs only when both accept.
        if (!commit { if (!fence(owner) { onResult(result) }) throw CancellationException("status_media_retired") }) throw CancellationException("status_media_retired")
    }

    /**
     * Runs obtain on the IO dispatcher and discards the returned bytes.
     */
    override suspend fun load(owner: StatusMediaOwner114, request: StatusMediaRequest114, commit: (() -> Unit) -> Boolean) { withContext(Dispatchers.IO) { engine.obtain(owner, request, commit) } }
    suspend fun readAuthorized(owner: StatusMediaOwner114, request: StatusMediaRequest114, commit: (() -> Unit) -> Boolean, onBytes: (ByteArray) -> Unit) {
        withContext(Dispatchers.IO) {
            val bytes = engine.obtain(owner, request, commit)
            // A refused fence raises IllegalStateException inside commit, while a refused commit
            // raises CancellationException.
            if (!commit { if (!fence(owner) { onBytes(bytes) }) error("status_media_retired") }) throw CancellationException("status_media_retired")
        }
    }
}
