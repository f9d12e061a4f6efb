/*
 * Keeps the state for a list of channels and for one open channel, including its posts, bots and a
 * one-off bot token, and sends every user action to the server through one busy-guarded coroutine
 * runner. Most actions reload the open channel through refresh after they change it, so the screen
 * shows the server's copy. Results are thrown away when the signed-in user id changed during a
 * request. Posts whose ids appear in the reported keys are hidden from the exposed state, and
 * attachments go through a resumable uploader when one is given, or a plain multipart upload
 * otherwise.
 */
package ru.garsario.garsario.feature.channels

import android.content.Context
import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.HttpException
import ru.garsario.garsario.app.nav.ChannelRoute
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.runtime.ResumableUploader
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.feed.data.FeedApi
import ru.garsario.garsario.feature.feed.data.Post
import ru.garsario.garsario.feature.feed.data.PostPhotoPrep
import ru.garsario.garsario.feature.safety.data.ReportedContent

/**
 * The resumable uploader is optional and defaults to null; upload then falls back to a direct
 * multipart call.
 */
@HiltViewModel
class ChannelsViewModel @Inject constructor(
    private val api: ChannelsApi,
    private val feed: FeedApi,
    private val photos: PostPhotoPrep,
    @param:ApplicationContext private val context: Context,
    private val auth: AuthRepository,
    socket: SocketService,
    reported: ReportedContent,
    private val headers: ChannelHeaders,
    savedState: SavedStateHandle,
    private val resumable: ResumableUploader? = null,
) : ViewModel() {

    data class State(
        val channels: List<HeonChannel> = emptyList(),
        val channel: HeonChannel? = null,
        val header: ChannelHeader? = null,
        val posts: List<Post> = emptyList(),
        val bots: List<JsonObject> = emptyList(),
        val busy: Boolean = false,
        val error: String? = null,
        val end: Boolean = false,
        val newToken: String? = null,
    )

    /**
     * The header is read from the cache for the route's channel id before any network call;
     * runCatching turns a missing or unparsable route into a null header.
     */
    private val initial = State(
        header = runCatching { headers.get(savedState.toRoute<ChannelRoute>().channelId) }.getOrNull(),
    )
    private val mutable = MutableStateFlow(initial)
    /**
     * Posts are filtered on read, not removed from the stored state, so newly reported ids hide
     * posts already loaded; a subscriber that stays away longer than 5 s stops the combine.
     */
    val state: StateFlow<State> = combine(mutable, reported.keys) { value, hidden ->
        value.copy(posts = value.posts.filterNot { it.id in hidden })
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), initial)

    /**
     * Only post and channel events pass, and a burst closer than 400 ms apart yields just its last
     * event.
     */
    @OptIn(FlowPreview::class)
    val updates: Flow<SocketEvent> = socket.events.filter { it is SocketEvent.Posts || it is SocketEvent.Channels }.debounce(400)

    init {
        // Start over whenever the signed-in user changes.
        viewModelScope.launch {
            // drop(1) skips the user id current at start-up, so only later sign-in, sign-out or
            // account switches reset the state.
            auth.state.map { it.user?.id }.distinctUntilChanged().drop(1)
                .collect {
                    mutable.value = initial
                    if (it != null) list()
                }
        }
    }

    /**
     * The job of the running task, or null; identity checks against it keep a finished job from
     * clearing the state of a newer one.
     */
    private var taskJob: Job? = null
    private fun task(block: suspend () -> Unit) {
        // A call made while busy is ignored rather than queued.
        if (mutable.value.busy) return
        mutable.update { it.copy(busy = true, error = null) }
        // LAZY start makes sure taskJob is assigned before the block can run and reach the
        // identity checks.
        taskJob = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                block()
                if (taskJob === currentCoroutineContext()[Job]) mutable.update { it.copy(busy = false) }
            } catch (exception: CancellationException) {
                // isActive is false when this job itself was cancelled, and then busy is left as
                // it is.
                if (isActive) mutable.update { it.copy(busy = false) }
                throw exception
            } catch (error: Throwable) {
                // Any other failure ends the task and shows its message, or a fixed fallback text
                // when the message is null.
                mutable.update { it.copy(busy = false, error = error.message ?: "Действие не выполнено") }
            } finally {
                if (taskJob === currentCoroutineContext()[Job]) taskJob = null
            }
        }
        taskJob?.start()
    }

    /**
     * Paging uses the last loaded channel id as the cursor; a page shorter than 30 marks the end,
     * e.g. 12 items sets end to true.
     */
    fun list(search: String = "", more: Boolean = false) = task {
        val userId = auth.state.value.user?.id
        val items = api.list(search.takeIf(String::isNotBlank), if (more) mutable.value.channels.lastOrNull()?.id else null)
        // The user id is compared before and after the request so a page fetched for a previous
        // account is dropped.
        if (userId != auth.state.value.user?.id) return@task
        items.forEach { headers.remember(userId, it) }
        val parsed = items.map { HeonChannel.parse(it) }
        // Appended pages are deduplicated by id, while a fresh search replaces the whole list.
        mutable.update { it.copy(channels = if (more) (it.channels + parsed).distinctBy(HeonChannel::id) else parsed, end = parsed.size < 30) }
    }

    /**
     * The new channel's header is cached, but the channel list is not updated; the caller gets the
     * id through done.
     */
    fun create(name: String, slug: String, description: String, done: (String) -> Unit) = task {
        val channel = api.create(buildJsonObject { put("name", name.trim()); put("slug", slug); put("description", description.trim()) })
        headers.remember(auth.state.value.user?.id, channel)
        val parsed = HeonChannel.parse(channel)
        done(parsed.id)
    }

    private suspend fun refresh(id: String) {
        val userId = auth.state.value.user?.id
        val current = try {
            api.detail(id)
        } catch (error: HttpException) {
            // On 401, 403 or 404 the cached header and the open channel are cleared, then the
            // error is rethrown so task shows it.
            if (error.code() in setOf(401, 403, 404)) {
                headers.remove(id); mutable.update { it.copy(channel = null, header = null, posts = emptyList()) }
            }
            throw error
        }
        if (userId != auth.state.value.user?.id) return
        headers.remember(userId, current)
        val channel = HeonChannel.parse(current)
        // The channel and header are published before posts load, so the header can appear while
        // posts are still pending.
        mutable.update { it.copy(channel = channel, header = headers.get(id)) }
        val posts = api.posts(id).map { Post.fromJson(it) }
        if (userId != auth.state.value.user?.id) return
        // A page shorter than 20 posts marks the end.
        mutable.update { it.copy(channel = channel, posts = posts, end = posts.size < 20) }
        // Bots are requested only when the parsed channel reports the user as owner.
        if (channel.owner) {
            val bots = api.bots(id)
            mutable.update { it.copy(bots = bots) }
        }
    }

    fun open(id: String) = task { refresh(id) }
    fun more(id: String) = task {
        // The cursor is the createdAt of the last loaded post; with no posts it is null and the
        // first page is fetched.
        val items = api.posts(id, mutable.value.posts.lastOrNull()?.createdAt?.toString()).map { Post.fromJson(it) }
        mutable.update { it.copy(posts = (it.posts + items).distinctBy(Post::id), end = items.size < 20) }
    }

    fun subscription(id: String) = task {
        // The endpoint is chosen from the subscribed flag in state; with no channel loaded it
        // subscribes.
        val subscribed = mutable.value.channel?.subscribed == true
        val channel = if (subscribed) api.unsubscribe(id) else api.subscribe(id)
        mutable.update { it.copy(channel = HeonChannel.parse(channel)) }
    }

    fun toggleMute(id: String) = task {
        // With no loaded channel the call does nothing; after the server accepts, only the muted
        // flag is changed locally.
        val channel = mutable.value.channel ?: return@task
        val next = !channel.muted
        api.mute(id, buildJsonObject { put("muted", next) })
        mutable.update { it.copy(channel = it.channel?.copy(muted = next)) }
    }

    fun like(id: String, post: Post) = task {
        // Likes toggle from the post's own liked flag; refresh runs inside the same task, so busy
        // stays set until it ends.
        if (post.liked) feed.unreact(post.id) else feed.react(post.id, buildJsonObject { put("type", "like") }); refresh(id)
    }

    fun deletePost(id: String, postId: String) = task { feed.deletePost(postId); refresh(id) }
    fun react(id: String, post: Post, type: String) = task {
        // Picking the reaction already set removes it; any other type replaces it.
        if (post.myReaction == type) feed.unreact(post.id) else feed.react(post.id, buildJsonObject { put("type", type) })
        refresh(id)
    }

    fun settings(id: String, name: String, description: String, comments: Boolean, likes: Boolean) = task {
        api.settings(
            id,
            buildJsonObject {
                put("name", name.trim())
                put("description", description.trim())
                put("commentsEnabled", comments)
                put("likesEnabled", likes)
            },
        )
        refresh(id)
    }

    fun bot(id: String, name: String) = task {
        val result = api.createBot(id, buildJsonObject { put("name", name.trim()) })
        val bots = api.bots(id)
        // The token from the create response is kept in state until clearToken, while the bot list
        // is fetched again.
        mutable.update { it.copy(bots = bots, newToken = result.string("token")) }
    }

    fun revoke(id: String, botId: String) = task {
        api.revokeBot(id, botId)
        val bots = api.bots(id)
        mutable.update { it.copy(bots = bots) }
    }

    fun clearToken() = mutable.update { it.copy(newToken = null) }
    fun publish(id: String, text: String, uris: List<Uri>, done: () -> Unit) = task {
        // Attachments upload one at a time in the order given; one failure stops the publish
        // before the post is sent.
        val attachments = uris.map { upload(it) }
        api.publish(id, buildJsonObject { put("text", text.trim()); put("attachments", JsonArray(attachments)) })
        // busy is cleared before done runs so the caller sees an idle state when it reacts.
        refresh(id); mutable.update { it.copy(busy = false) }; done()
    }

    private suspend fun upload(uri: Uri): JsonObject {
        // An unknown type becomes an empty string, which matches neither branch and ends in the
        // error below.
        val mime = context.contentResolver.getType(uri).orEmpty()
        if (mime.startsWith("image/")) {
            val photo = photos.prepare(uri)
            return try {
                // Plain multipart upload when there is no resumable uploader or it yields nothing.
                val response = resumable?.upload(photo.file, "photo.jpg", "image/jpeg") {
                    val part = MultipartBody.Part.createFormData("file", photo.file.name, photo.file.asRequestBody("image/jpeg".toMediaType()))
                    feed.upload(part)
                } ?: run {
                    val part = MultipartBody.Part.createFormData("file", photo.file.name, photo.file.asRequestBody("image/jpeg".toMediaType()))
                    feed.upload(part)
                }
                buildJsonObject {
                    put("kind", "image"); put("url", response.string("url") ?: error("Фото не загружено")); put("width", photo.width); put("height", photo.height)
                }
            } finally {
                // The prepared photo is discarded on success and on failure alike.
                photos.discard(listOf(photo))
            }
        }
        if (!mime.startsWith("video/")) throw IOException("Выберите фото или видео")
        // The video is copied into a uniquely named cache file first, because the upload needs a
        // File.
        val file = File(context.cacheDir, "channel_${UUID.randomUUID()}.mp4")
        try {
            withContext(Dispatchers.IO) {
                (context.contentResolver.openInputStream(uri) ?: throw IOException("Видео недоступно")).use { input ->
                    FileOutputStream(file).use { output ->
                        val buffer = ByteArray(64 * 1024); var total = 0L
                        while (true) {
                            val read = input.read(buffer); if (read < 0) break
                            // The limit is 26,214,400 bytes, checked per 64 KiB chunk before that
                            // chunk is written, so the copy stops as soon as the running total
                            // passes the limit.
                            total += read; if (total > 25 * 1024 * 1024) throw IOException("Видео не должно превышать 25 МБ")
                            output.write(buffer, 0, read)
                        }
                    }
                }
            }
            val response = resumable?.upload(file, "video.mp4", mime) {
                val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody(mime.toMediaType()))
                feed.upload(part)
            } ?: run {
                val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody(mime.toMediaType()))
                feed.upload(part)
            }
            return buildJsonObject {
                put("kind", "video"); put("url", response.string("url") ?: error("Видео не загружено"))
                // Thumbnail and size fields are copied only when the server returned them.
                response["thumbUrl"]?.let { put("thumbUrl", it) }; response["width"]?.let { put("width", it) }; response["height"]?.let { put("height", it) }
            }
        } finally {
            // The cached copy is deleted whether the upload succeeds or fails.
            file.delete()
        }
    }
}
