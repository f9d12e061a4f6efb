package ru.garsario.garsario.feature.feed.data

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import retrofit2.HttpException
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.runtime.ResumableUploader
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.feature.auth.data.AuthRepository

/**
 * Repository for the personal feed and family walls ([FeedApi]).
 *
 * Mutating calls run in `scope` so they outlive the caller; results that arrive after the
 * account changed are dropped by comparing the repository's generation.
 */
@Singleton
class FeedRepository(
    private val api: FeedApi,
    socket: SocketService,
    userIds: Flow<String?>,
    private val scope: CoroutineScope,
    /** Persistent disk cache for the first page, single posts and comments. */
    private val disk: JsonDiskCache = JsonDiskCache.disabled(),
    /** Upload session for `createPost`'s photos. */
    private val resumable: ResumableUploader? = null,
    private val tokens084: TokenStorage? = null,
) {

    /** Injected form: the feed follows the signed-in user from [AuthRepository]. */
    @Inject constructor(
        api: FeedApi,
        socket: SocketService,
        auth: AuthRepository,
        scope: CoroutineScope,
        disk: JsonDiskCache,
        resumable: ResumableUploader,
        tokens084: TokenStorage,
    ) : this(
        api,
        socket,
        auth.state.map { it.user?.id },
        scope,
        disk = disk,
        resumable = resumable,
        tokens084 = tokens084,
    )

    /// Bumped on account change; work started under an older value is discarded.
    @Volatile
    private var generation = 0

    private val _state = MutableStateFlow(FeedState())
    val state: StateFlow<FeedState> = _state.asStateFlow()

    /// Ids of posts whose comments changed, so an open comment screen can reload them.
    private val _commentsChanged = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val commentsChanged: SharedFlow<String> = _commentsChanged.asSharedFlow()

    /// Serialises first-page loads so concurrent refreshes don't race on _state.
    private val firstPageLock = Mutex()

    /// Realtime refresh triggers, debounced before the first page is reloaded.
    private val refreshRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /// Posts with a like request in flight; further taps on them are ignored until it finishes.
    private val likesInFlight: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

    init {
        scope.launch { socket.events.collect { onSocketEvent(it) } }
        scope.launch {
            refreshRequests
                .debounce(REFRESH_DEBOUNCE_MS)
                .collect { loadFirstPage() }
        }
        // The first value is the current user and only later changes clear the feed. Re-emitting
        // the same user does nothing.
        scope.launch {
            // Another signed-in user starts over with an empty feed.
            userIds.distinctUntilChanged().drop(1).collect { clear() }
        }
    }

    /**
     * A post without a network request: from the loaded feed in memory, otherwise from its
     * disk entry.
     */
    suspend fun savedPost(id: String): Post? = state.value.posts.firstOrNull { it.id == id }
        ?: (disk.read("post_$id") as? JsonObject)?.let { Post.fromJson(it) }

    /**
     * Loads a single post and caches it on disk. A 401/403/404 drops the cached post and its
     * comments and removes the post from the feed before the error is rethrown.
     */
    suspend fun post(id: String): Post {
        val generation = generation
        val raw = try {
            api.post(id)
        } catch (error: HttpException) {
            // Other errors, or errors for a previous account, are rethrown without touching the
            // cache or the feed.
            if (generation != this.generation || error.code() !in listOf(401, 403, 404)) throw error
            val key = "post_$id"
            val commentsKey = "comments_$id"
            disk.remove(key); disk.remove(commentsKey)
            _state.update { state -> state.copy(posts = state.posts.filter { it.id != id }) }
            throw error
        }
        if (generation != this.generation) throw CancellationException("Account changed")
        disk.write("post_$id", raw)
        return Post.fromJson(raw)
    }

    /**
     * Pull-to-refresh: reloads the first page and replaces [state] including reactions, which
     * corrects the optimistic like ([toggleLike]). Errors come back as a failed [Result] and are
     * also kept in the state, so an offline refresh over the cache does not block the screen.
     */
    suspend fun refresh(): Result<Unit> = inApp { loadFirstPage() }

    private suspend fun loadFirstPage(): Result<Unit> = firstPageLock.withLock {
        val generation = generation
        // The cached page is shown inside the lock, before the network call, so a slow or offline
        // request still leaves posts on screen.
        restoreSaved(generation)
        try {
            val raw = api.feed()
            val posts = parsePosts(raw)
            // A full page of 20 entries means older posts may exist. A shorter page, such as 12,
            // means the end was reached.
            val hasMore = raw.size >= 20
            // A response for a previous account is reported as success without touching the state
            // or the disk cache.
            if (generation != this.generation) return@withLock Result.success(Unit)
            _state.update { s ->
                val merged = FeedLogic.mergeFirstPage(posts, s.posts, hasMore)
                s.copy(
                    posts = merged,
                    loaded = true,
                    error = null,
                    loadMoreFailed = false,
                    endReached = FeedLogic.endReachedAfterRefresh(
                        hasMore,
                        posts.size,
                        merged.size,
                        s.endReached,
                    ),
                )
            }
            // Keep the fresh first page for the next cold start.
            disk.writeObjects(DISK_KEY, raw)
            Result.success(Unit)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that the generic catch below never records it as a feed
            // error.
            throw error
        } catch (error: Exception) {
            // An error is shown only for the account that started the load.
            if (generation == this.generation) {
                _state.update { it.copy(error = error) }
            }
            Result.failure(error)
        }
    }

    /** Shows the cached first page before the network answers, unless the feed is already loaded. */
    private suspend fun restoreSaved(generation: Int) {
        // Once the feed is loaded, older cached posts must never replace it.
        if (_state.value.loaded) return
        val saved = disk.readObjects(DISK_KEY) ?: return
        val restored = parsePosts(saved)
        if (generation != this.generation) return
        _state.update { s ->
            if (s.loaded) s else s.copy(posts = restored, loaded = true, endReached = saved.size < 20)
        }
    }

    /**
     * The next page, older than the last loaded post; an empty feed asks for nothing. The
     * result is appended, skipping posts already present. A network failure only sets
     * loadMoreFailed, which unlocks the footer's retry button.
     */
    fun loadMore() {
        val s = _state.value
        if (!s.loaded || s.loadingMore || s.endReached || s.posts.isEmpty()) return
        // The flag is set before launching, so a repeated call sees loadingMore and returns.
        _state.update { it.copy(loadingMore = true, loadMoreFailed = false) }
        val generation = generation
        scope.launch {
            try {
                // Posts are kept newest first, so the last one is the oldest.
                val oldest = _state.value.posts.last().createdAt
                val raw = api.feed(before = HumanDate.toServerIso(oldest))
                val older = parsePosts(raw)
                if (generation != this@FeedRepository.generation) return@launch
                _state.update { s ->
                    s.copy(
                        posts = FeedLogic.appendOlder(s.posts, older),
                        loadingMore = false,
                        endReached = raw.size < 20 || older.isEmpty(),
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // A failure for a previous account is dropped, because clear has already reset the
                // state.
                if (generation == this@FeedRepository.generation) {
                    _state.update { it.copy(loadingMore = false, loadMoreFailed = true) }
                }
            }
        }
    }

    /** Family wall of [familyId], optionally only posts older than [before]. */
    suspend fun familyFeed(familyId: String, before: String? = null): List<Post> =
        parsePosts(api.feed(familyId, before))

    /**
     * Publishes a post in [familyId]. Photos are encrypted and uploaded one by one through the
     * resumable upload session, with progress reported to [onUpload]; the final request carries
     * only the `media` references.
     */
    suspend fun createPost(
        text: String,
        familyId: String?,
        photos: List<PreparedPhoto> = emptyList(),
        onUpload: (percent: Int) -> Unit = {},
    ): Post = inApp {
        val generation = generation
        // This is checked before any file is prepared, so a missing session fails with nothing
        // uploaded.
        require(photos.isEmpty() || resumable != null) { "Upload session not configured" }
        val media = photos.mapIndexedTo(mutableListOf()) { index, photo ->
            val plaintext = photo.toUnencryptedFile()
            try {
                val upload = EncryptedFileUpload.prepare(plaintext)
                try {
                    upload.writeEncryptedTo().use { encrypted ->
                        val reference = resumable!!.upload(
                            file = encrypted,
                            kind = UploadKind.Photo,
                            onProgress = { written -> onUpload(index * 100 + (written * 100 / upload.encryptedSize).toInt()) },
                        )
                        MediaRef(reference, encrypted = true, contentCipher = SecretStreamCodec.ALGORITHM).toJson()
                    }
                } finally {
                    // Encrypted material is wiped even when the upload fails.
                    upload.wipe()
                }
            } finally {
                // The plaintext copy is removed on every path, after the encrypted upload has
                // finished with it.
                plaintext.deleteIfUnmanagedTemp()
            }
        }
        val raw = api.createPost(
            FeedPostRequest(
                text = text,
                familyId = familyId,
                media = media,
            ),
        )
        // The post already exists on the server at this point, but it is not returned to a
        // different account.
        if (generation != this@FeedRepository.generation) throw CancellationException("Account changed")
        Post.fromJson(raw)
    }

    suspend fun deletePost(postId: String): Unit = inApp {
        api.deletePost(postId)
        // The post is removed locally only after the server confirmed the deletion. A failure
        // leaves the feed unchanged.
        _state.update { it.copy(posts = FeedLogic.remove(it.posts, postId)) }
    }

    /**
     * Optimistic like toggle: the UI changes at once and rolls back if the request fails.
     * Taps on a post whose request is still in flight are ignored.
     */
    suspend fun toggleLike(postId: String): Result<Unit> = inApp {
        // A tap on a post whose request is still in flight reports success without sending
        // anything.
        if (!likesInFlight.add(postId)) return@inApp Result.success(Unit)
        try {
            // Returning here still passes through the finally block, which releases the id.
            val post = _state.value.posts.find { it.id == postId } ?: return@inApp Result.success(Unit)
            val toggled = FeedLogic.toggledLike(post)
            setReaction(postId, toggled.myReaction, toggled.reactionsCount)
            try {
                // The request direction comes from the post as it was before the optimistic
                // toggle.
                val raw = if (post.liked) api.unreact(postId)
                          else api.react(postId, buildJsonObject { put("type", "like") })
                // The server's count wins. The optimistic count is kept only if the response has
                // no count.
                val serverCount = raw.long("count")?.toInt() ?: toggled.reactionsCount
                setReaction(postId, toggled.myReaction, serverCount)
                Result.success(Unit)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Roll back to the state before the optimistic toggle.
                setReaction(postId, post.myReaction, post.reactionsCount)
                Result.failure(error)
            }
        } finally {
            likesInFlight.remove(postId)
        }
    }

    /** Sets the post's own reaction and its total reaction count. */
    private fun setReaction(postId: String, type: String?, count: Int) =
        _state.update { s ->
            s.copy(posts = FeedLogic.update(s.posts, postId) { p -> p.copy(reactionsCount = count, myReaction = type) })
        }

    /**
     * The comment list, cached on disk under `comments_<id>`. The account is captured before
     * the request, and the response is only stored and returned while it is still current.
     */
    suspend fun comments(postId: String): List<PostComment> {
        val owner = disk.captureOwner084(tokens084)
        owner.requireCurrent()
        // On failure the ownership check runs before the error is rethrown, so its outcome takes
        // precedence over the network error.
        val raw = try { api.comments(postId, owner.request) } catch (e: CancellationException) { throw e } catch (e: Exception) { owner.requireCurrent(); throw e }
        owner.requireCurrent()
        disk.writeObjectsCaptured084(commentsKey(postId), raw, owner)
        return owner.mutate { parseComments(raw) }
    }

    /** Cached comments of [postId] without a network request, or null if none are stored. */
    suspend fun savedComments(postId: String): List<PostComment>? =
        disk.readObjects(commentsKey(postId))?.let(::parseComments)

    /**
     * Malformed comments are skipped instead of failing the whole list.
     */
    private fun parseComments(raw: List<JsonObject>): List<PostComment> =
        raw.mapNotNull { runCatching { PostComment.fromJson(it) }.getOrNull() }

    private fun commentsKey(postId: String): String = "comments_$postId"

    /** [parentId] makes the comment a reply to that comment. */
    suspend fun addComment(postId: String, text: String, parentId: String? = null): PostComment =
        inApp {
            val raw = buildJsonObject {
                put("text", text)
                // The field is omitted for a top-level comment.
                if (parentId != null) put("parentId", parentId)
            }
            val comment = PostComment.fromJson(api.comment(postId, raw))
            // Bump the post's comment counter locally right away.
            _state.update { s ->
                s.copy(posts = FeedLogic.update(s.posts, postId) { p -> p.copy(commentsCount = p.commentsCount + 1) })
            }
            comment
        }

    /** Reacting again with the current reaction type removes the reaction. */
    suspend fun reactPost(post: Post, type: String) {
        // Only the server is updated here. The feed state changes through socket events or a
        // refresh.
        if (post.myReaction == type) api.unreact(post.id)
        else api.react(post.id, buildJsonObject { put("type", type) })
    }

    suspend fun reactComment(postId: String, comment: PostComment, type: String) {
        if (comment.myReaction == type) api.unreactComment(postId, comment.id)
        else api.reactComment(postId, comment.id, buildJsonObject { put("type", type) })
    }

    suspend fun deleteComment(postId: String, commentId: String) {
        api.deleteComment(postId, commentId)
    }

    /** Applies realtime socket events to the feed state. */
    internal fun onSocketEvent(e: SocketEvent) {
        // A payload that is not an object becomes null, so events that need a field are ignored.
        val data = e.data as? JsonObject
        when (e.name) {
            "comment:new" -> {
                // The ids have no replay. With no collector the id is lost, and beyond 16 buffered
                // ids tryEmit drops it.
                data?.str("postId")?.let { _commentsChanged.tryEmit(it) }
                requestRefresh()
            }
            // The event carries the post's current reaction total.
            "post:reaction" -> {
                val pid = data?.str("postId"); val count = data?.long("count")?.toInt()
                if (pid != null && count != null)
                    _state.update { it.copy(posts = FeedLogic.update(it.posts, pid) { p -> p.copy(reactionsCount = count) }) }
            }
            // Only tells which post's comments changed; an open screen reloads them via [commentsChanged].
            "channel:updated" -> data?.str("postId")?.let { _commentsChanged.tryEmit(it) }
            "post:deleted" -> data?.str("postId")?.let { postId ->
                _state.update { it.copy(posts = FeedLogic.remove(it.posts, postId)) }
            }
            // Only comment notifications concern the feed.
            "notification" -> if (data?.str("type") == "comment") {
                data.str("postId")?.let { _commentsChanged.tryEmit(it) }
                requestRefresh()
            }
            // Catch up on whatever was missed while disconnected.
            "socket:connected" -> requestRefresh()
            else -> if (e.name.startsWith("post") || e.name.startsWith("comment")) {
                requestRefresh()
            }
        }
    }

    /** Only an already loaded feed is refreshed; otherwise the initial load covers it. */
    private fun requestRefresh() {
        // The buffer of 1 plus the debounce collapses a burst of events into one reload, 400 ms
        // after the last one.
        if (_state.value.loaded) refreshRequests.tryEmit(Unit)
    }

    /** Resets the feed to the placeholder and invalidates work started for the previous account. */
    private fun clear() { generation++; _state.value = FeedState() }

    /**
     * The block runs as a child of `scope` rather than of the caller, so cancelling the caller
     * only abandons the wait while the request and its state updates still complete.
     */
    private suspend fun <T> inApp(block: suspend () -> T): T = scope.async { block() }.await()

    /**
     * Malformed posts are skipped instead of failing the whole page.
     */
    private fun parsePosts(raw: List<JsonObject>): List<Post> =
        raw.mapNotNull { entry -> runCatching { Post.fromJson(entry) }.getOrNull() }

    private companion object {
        /** Disk key of the cached first page. */
        const val DISK_KEY = "feed"

        const val REFRESH_DEBOUNCE_MS = 400L

        const val UPLOAD_NAME = "photo.jpg"
        const val JPEG = "image/jpeg"
    }
}
