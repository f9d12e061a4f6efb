package ru.garsario.garsario.feature.chats.ui.media.youtube

import android.content.Context
import coil3.ImageLoader
import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence

// Loads YouTube previews through a cache partitioned by account, serving them only while the
// owning account and token epoch are still current and not retired.
@Singleton
class YouTubePreviewLoader113 internal constructor(
    private val tokens: TokenStorage,
    internal val cache: YouTubePreviewCache113,
    private val thumbnails113: Lazy<YouTubeThumbnailLoader113>? = null,
    private val currentOwner: () -> YouTubePreviewOwner113?,
) {
    // Token epochs that may no longer serve previews, and the account each known epoch belonged to,
    // so that retired partitions can be cleared later.
    private val retired: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()
    private val knownOwners: ConcurrentHashMap<Long, String> = ConcurrentHashMap()

    @Inject
    constructor(
        @ApplicationContext context: Context,
        @Named("bare") bare: OkHttpClient,
        tokens: TokenStorage,
        auth: Lazy<AuthRepository>,
        thumbnails: Lazy<YouTubeThumbnailLoader113>,
    ) : this(
        tokens = tokens,
        cache = YouTubePreviewCache113(
            File(context.cacheDir, "youtube_previews113"),
            YouTubePreviewHttp113(bare)::fetch,
            System::currentTimeMillis,
            { File(trustedAndroidCacheBase113(context), "youtube_previews113") },
        ),
        thumbnails113 = thumbnails,
        // The owner is the authenticated account paired with the current token epoch.
        currentOwner = {
            val state = auth.get().state.value
            val id = state.user?.id?.takeUnless { it.isBlank() }
            if (state.status == AuthStatus.Authenticated && id != null) {
                YouTubePreviewOwner113(id, tokens.snapshot().epoch)
            } else {
                null
            }
        },
    )

    private fun owner(): YouTubePreviewOwner113? {
        // Taking the tokens lock makes the owner and snapshot reads agree, and orders them against
        // retire and clear.
        synchronized(tokens) {
            val current = currentOwner() ?: return null
            val snap = tokens.snapshot()
            return current.takeIf {
                // A blank account, a missing access token, an epoch the snapshot has moved past,
                // or a retired epoch each mean no owner.
                it.accountId.isNotBlank() && it.epoch == snap.epoch && snap.access != null && !retired.contains(it.epoch)
            }
        }
    }

    suspend fun load(video: YouTubeVideo113): YouTubePreview113? = loadId113(video.videoId)

    /** Returns the Coil image loader used for YouTube thumbnails. */
    suspend fun thumbnailLoader(context: Context): ImageLoader = withContext(Dispatchers.IO) {
        // Throws IllegalStateException when built without a thumbnail loader.
        checkNotNull(thumbnails113).get().imageLoader(context)
    }

    internal suspend fun loadId113(videoId: String): YouTubePreview113? = withContext(Dispatchers.IO) {
        val owner = owner() ?: return@withContext null
        // Remember which account owns this epoch so a later clear can reach its partition.
        knownOwners[owner.epoch] = owner.accountId
        // The commit guard returns false when the owner changed during the fetch, so a preview
        // fetched for a switched or retired epoch is never written.
        cache.load(videoId, owner.accountId, { owner() == owner }) { action ->
            synchronized(tokens) {
                // This re-check holds the same lock as retire and clear, so neither can run
                // between the check and the write.
                if (owner() != owner) return@load false
                action()
                true
            }
        }?.takeIf { owner() == owner }
    }

    /** Marks the epoch as retired, recording its account if it is the current owner's epoch. */
    fun retire(epoch: Long) {
        synchronized(tokens) {
            currentOwner()?.takeIf { it.epoch == epoch }?.accountId?.let { knownOwners.putIfAbsent(epoch, it) }
            retired.add(epoch)
        }
    }

    /**
     * Marks the epoch as retired, recording the captured owner id for it when one is given, so that
     * the retirement works even after the current owner is gone.
     */
    fun retire(epoch: Long, capturedOwnerId: String?) {
        synchronized(tokens) {
            // Blank ids and ids over 512 characters are not recorded. Because of putIfAbsent, the
            // first account recorded for an epoch wins.
            capturedOwnerId?.takeIf { it.isNotBlank() && it.length <= 512 }?.let { knownOwners.putIfAbsent(epoch, it) }
            // JVM monitors are reentrant, so this nested call does not deadlock.
            retire(epoch)
        }
    }

    /** Retires the epoch of the current valid owner, if there is one. */
    fun retireCurrent() {
        synchronized(tokens) {
            val current = owner() ?: return
            knownOwners[current.epoch] = current.accountId
            retired.add(current.epoch)
        }
    }

    /** Clears the cached previews of the given account under the cleanup fence. */
    suspend fun clear(accountId: String?, fence: SessionCleanupFence) {
        withContext(Dispatchers.IO) {
            // With no account, the fence is never run.
            if (accountId == null) return@withContext
            synchronized(tokens) {
                fence.run { cache.clearOwner(accountId) }
            }
        }
    }

    /**
     * Clears the cached previews of every account known for a retired epoch under the cleanup fence.
     * Returns the fence's result.
     */
    suspend fun clear(fence: SessionCleanupFence): Boolean = withContext(Dispatchers.IO) {
        synchronized(tokens) {
            fence.run {
                // Each distinct account is cleared once. The retired set is kept, so those epochs
                // stay refused.
                knownOwners.filterKeys { it in retired }.values.toSet().forEach { cache.clearOwner(it) }
                knownOwners.keys.removeAll { it in retired }
            }
        }
    }
}
