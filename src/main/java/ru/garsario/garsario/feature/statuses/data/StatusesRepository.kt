/*
 * Wraps a statuses API in two groups of calls: plain feed, upload, like and comment calls, where
 * feed and comments mirror raw responses into a JSON disk cache, and story calls bound to a story
 * session. A story call works on a StoryOwner114 (user id plus token epoch) read from token
 * storage. Through tag114 it re-checks that owner before the request and again after the response,
 * so a result is returned only if the session still matches. savedFeed and savedComments read the
 * cache back and skip entries that fail to parse.
 */
package ru.garsario.garsario.feature.statuses.data

import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.runtime.ResumableUploader

/**
 * The optional dependencies default to a disabled cache, no resumable uploader and no token
 * storage; without token storage every story call fails in storyOwner114.
 */
@Singleton
class StatusesRepository @Inject constructor(
    private val api: StatusesApi,
    private val disk: JsonDiskCache = JsonDiskCache.disabled(),
    private val resumable: ResumableUploader? = null,
    private val storyTokens: TokenStorage? = null,
) {
    companion object {
        const val FEED_PAGE = 10
        /**
         * 28 * 1024 * 1024 = 29,360,128 bytes.
         */
        const val MAX_UPLOAD_BYTES = 28L * 1024 * 1024
        private const val DISK_FEED = "statuses_feed"

        /**
         * Null arguments leave their keys out. The caption is trimmed and dropped when nothing is
         * left, so "  " adds no caption key and " hi " becomes "hi".
         */
        fun createBody(
            videoUrl: String, kind: String, thumbUrl: String?,
            caption: String?, durationMs: Long?, width: Int?, height: Int?,
        ) = buildJsonObject {
            put("kind", kind)
            put("videoUrl", videoUrl)
            thumbUrl?.let { put("thumbUrl", it) }
            caption?.trim()?.takeIf { it.isNotEmpty() }?.let { put("caption", it) }
            durationMs?.let { put("durationMs", it) }
            width?.let { put("width", it) }
            height?.let { put("height", it) }
        }
    }

    private fun commentsKey(videoId: String) = "status_comments_$videoId"

    internal fun storyOwner114(
        expectedUserId: String? = null,
    ): StoryOwner114 {
        // Without token storage this throws IllegalStateException with the message below.
        val storage = checkNotNull(storyTokens) {
            "Не доступна сессия историй"
        }
        // The token snapshot and cached profile are both read while holding the storage object's
        // monitor.
        synchronized(storage) {
            val tokens = storage.snapshot()
            // Malformed JSON or a non-object value gives a null profile, which then fails the
            // check below.
            val profile = storage.cachedUserJson()
                ?.let { source ->
                    runCatching { Json.parseToJsonElement(source) as? JsonObject }.getOrNull()
                }
            val userId = profile?.text("id")?.takeIf(String::isNotBlank)
            // Throws IllegalStateException when there is no non-blank user id or no access token,
            // or when the user differs from expectedUserId.
            check(
                userId != null &&
                    tokens.access != null &&
                    (expectedUserId == null || expectedUserId == userId),
            )
            // The epoch comes from the same snapshot as the access token checked above.
            return StoryOwner114(userId, tokens.epoch)
        }
    }

    // Проверяет, что сессия историй не сменилась, и помечает запрос её эпохой.
    private fun tag114(owner: StoryOwner114): RequestSessionEpoch {
        // Re-reads the current owner for the captured user id and compares it with the captured
        // owner; a mismatch throws before any request is sent.
        check(storyOwner114(owner.userId) == owner) {
            "Сессия историй изменилась"
        }
        return RequestSessionEpoch(owner.epoch)
    }

    suspend fun storyLike114(id: String, owner: StoryOwner114): StatusLike {
        val source = api.storyLike114(id, tag114(owner))
        // The second check runs after the response, so a session switch during the call throws
        // instead of returning the response; its result is discarded.
        tag114(owner)
        // A missing likes value counts as 0.
        return StatusLike(source.flag("liked"), source.number("likes")?.toInt() ?: 0)
    }

    suspend fun storyView114(id: String, owner: StoryOwner114) {
        api.storyView114(id, tag114(owner))
        tag114(owner)
    }
    /**
     * The post-response check runs in also, before the items are mapped.
     */
    suspend fun storyComments114(id: String, owner: StoryOwner114): List<StatusComment> =
        api.storyComments114(id, tag114(owner))
            .also { tag114(owner) }
            .map(StatusComment::fromJson)
    suspend fun addStoryComment114(id: String, text: String, owner: StoryOwner114): StatusComment =
        api.addStoryComment114(
            id,
            buildJsonObject { put("text", text) },
            tag114(owner),
        ).also { tag114(owner) }.let(StatusComment::fromJson)
    suspend fun removeStory114(id: String, owner: StoryOwner114) {
        api.removeStory114(id, tag114(owner))
        tag114(owner)
    }
    suspend fun removeStoryComment114(id: String, owner: StoryOwner114) {
        api.removeStoryComment114(id, tag114(owner))
        tag114(owner)
    }
    /**
     * When owner is omitted, the default is captured at call time, just before the first tag.
     */
    suspend fun storiesFeed114(
        isPublic: Boolean,
        cursor: String? = null,
        owner: StoryOwner114 = storyOwner114(),
    ): List<StatusItem> {
        val source = api.stories114(
            if (isPublic) "public" else "contacts",
            cursor,
            FEED_PAGE,
            tag114(owner),
        )
        tag114(owner)
        return StoryContract114.items(source)
    }

    suspend fun storiesByAuthor114(
        authorId: String,
        owner: StoryOwner114 = storyOwner114(),
    ): List<StatusItem> = avatarStoriesByAuthor115(authorId, owner).items

    internal suspend fun avatarStoriesByAuthor115(
        authorId: String,
        owner: StoryOwner114,
    ): AuthorStoriesSnapshot115 {
        val result = mutableListOf<StatusItem>()
        var cursor: String? = null
        // Не больше четырёх страниц по 30; больше 100 историй считается неполным набором.
        for (attempt in 0 until 4) {
            val source = api.storiesByAuthor114(
                authorId,
                cursor,
                30,
                tag114(owner),
            )
            tag114(owner)
            val page = StoryContract114.items(source)
            result += page
            // The cursor is null when the page is empty or its last item carries no pagination
            // cursor.
            cursor = page.lastOrNull()?.paginationCursor114
            if (cursor == null) break
        }
        // Items repeated across pages are kept once, by id.
        val distinct = result.distinctBy(StatusItem::id)
        // Complete only if pagination ended by itself and at most 100 unique items remain. For
        // example, four full pages whose last item still has a cursor give false, even with 100 or
        // fewer unique items.
        return AuthorStoriesSnapshot115(
            distinct.take(100),
            cursor == null && distinct.size <= 100,
        )
    }
    suspend fun storyContactsSource114(owner: StoryOwner114): JsonObject =
        api.storyContactsSource114(tag114(owner)).also { tag114(owner) }
    suspend fun storyContactsWrite114(
        body: JsonObject,
        owner: StoryOwner114,
    ): JsonObject = api.storyContactsWrite114(body, tag114(owner)).also { tag114(owner) }
    suspend fun requireStories114(
        owner: StoryOwner114 = storyOwner114(),
    ) {
        val source = api.storiesCapabilities114(tag114(owner))
        tag114(owner)
        StoryContract114.requireProtected(source)
    }

    /**
     * Same capability check as requireStories114, plus the contactsMatching114 flag must be set.
     */
    suspend fun requireStoryMatching114(owner: StoryOwner114) {
        val source = api.storiesCapabilities114(tag114(owner))
        tag114(owner)
        StoryContract114.requireProtected(source)
        check(source.flag("contactsMatching114")) {
            "Полное сопоставление контактов историй недоступно"
        }
    }
    suspend fun uploadStory114(
        file: File,
        fileName: String,
        mime: String,
        owner: StoryOwner114 = storyOwner114(),
    ): String {
        // The form field is named "file"; a mime string that cannot be parsed gives a null media
        // type.
        val part = MultipartBody.Part.createFormData(
            "file",
            fileName,
            file.asRequestBody(mime.toMediaTypeOrNull()),
        )
        val source = api.uploadStory114(part, tag114(owner))
        tag114(owner)
        return StoryContract114.uploaded(source)
    }
    suspend fun createStory114(
        videoUrl: String, kind: String, thumbUrl: String?, caption: String,
        durationMs: Long?, audience: String,
        owner: StoryOwner114 = storyOwner114(),
    ): StatusItem {
        // videoUrl is sent as mediaAssetId; the caption is trimmed and always sent, even when
        // empty.
        val body = buildJsonObject {
            put("mediaAssetId", videoUrl)
            thumbUrl?.let { put("thumbAssetId", it) }
            put("kind", kind)
            put("caption", caption.trim())
            durationMs?.let { put("durationMs", it) }
            put("audience", StoryContract114.audience(audience))
        }
        val source = api.createStory114(body, tag114(owner))
        tag114(owner)
        // single() throws unless the response holds exactly one item. Its audience must then equal
        // the raw audience argument, not the value produced by StoryContract114.audience.
        return StoryContract114.items(source).single().also {
            check(it.audience == audience) {
                "Аудитория публикации не подтверждена"
            }
        }
    }

    /** Первая страница сохраняется в disk-кэш. */
    suspend fun feed(cursor: String? = null, limit: Int = FEED_PAGE): List<StatusItem> {
        // A null cursor is sent as an empty string.
        val array = api.feed(cursor.orEmpty(), limit)
        val page = array.map(StatusItem::fromJson)
        // Only a call with a null cursor overwrites the cached feed, so later pages never replace
        // the first page.
        if (cursor == null) disk.writeObjects(DISK_FEED, array)
        return page
    }

    suspend fun savedFeed(): List<StatusItem>? =
        disk.readObjects(DISK_FEED)?.mapNotNull { runCatching { StatusItem.fromJson(it) }.getOrNull() }

    suspend fun byAuthor(authorId: String): List<StatusItem> =
        api.byAuthor(authorId).map(StatusItem::fromJson)

    /** Загружает через возобновляемый загрузчик, если он есть, иначе обычным multipart-запросом. */
    suspend fun uploadFile(file: File, fileName: String, mime: String): String {
        val part = MultipartBody.Part.createFormData(
            "file", fileName, file.asRequestBody(mime.toMediaTypeOrNull()),
        )
        // The uploader gets a fallback lambda that posts the prepared part through the plain API.
        val resumed = resumable?.upload(file, fileName, mime, "statuses") {
            api.upload(part)
        }
        // A response without "url" yields an empty string.
        if (resumed != null) return resumed.text("url").orEmpty()
        // Reached when there is no resumable uploader or it returned null.
        return api.upload(part).text("url").orEmpty()
    }

    suspend fun create(
        videoUrl: String, kind: String = "video", thumbUrl: String? = null,
        caption: String? = null, durationMs: Long? = null, width: Int? = null,
        height: Int? = null,
    ): StatusItem = StatusItem.fromJson(
        api.create(createBody(videoUrl, kind, thumbUrl, caption, durationMs, width, height)),
    )

    suspend fun toggleLike(id: String): StatusLike {
        val obj = api.like(id)
        return StatusLike(obj.flag("liked"), obj.number("likes")?.toInt() ?: 0)
    }

    // Ошибки учёта просмотра игнорируются, отмена пробрасывается.
    suspend fun view(id: String) {
        // CancellationException here is the type Kotlin coroutines use for cancellation, so
        // rethrowing it keeps cancellation working; any other Exception is swallowed.
        try {
            api.view(id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }

    suspend fun comments(id: String): List<StatusComment> {
        val array = api.comments(id)
        val page = array.map(StatusComment::fromJson)
        // Each fetch overwrites the cache entry for this status id with the raw array.
        disk.writeObjects(commentsKey(id), array)
        return page
    }

    suspend fun savedComments(id: String): List<StatusComment>? =
        disk.readObjects(commentsKey(id))
            ?.mapNotNull { runCatching { StatusComment.fromJson(it) }.getOrNull() }

    /**
     * The new comment is not written to the cache; savedComments shows it only after the next
     * comments() call.
     */
    suspend fun addComment(id: String, text: String): StatusComment =
        StatusComment.fromJson(api.addComment(id, buildJsonObject { put("text", text) }))

    suspend fun remove(id: String) { api.remove(id) }
    suspend fun removeComment(commentId: String) { api.removeComment(commentId) }
}
