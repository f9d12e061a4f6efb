/*
 * Uploads each prepared photo in turn, builds a media descriptor from each server reply, then
 * creates a post carrying those descriptors and prepends it to the shared feed state. A reply
 * without a url aborts the whole call with an IOException before any post is created.
 */
package ru.garsario.garsario.feature.feed.data

import java.io.IOException

import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/** Загружает фото (через resumable, если он есть; прогресс через [onUpload]) и создаёт пост с media. */
internal suspend fun FeedRepository.uploadAndCreatePost(
    photos: List<PreparedPhoto>,
    onUpload: (done: Int) -> Unit,
    text: String,
    familyId: String?,
): Post {
    // onUpload gets the 1-based count before that photo is sent, so with three photos it sees 1, 2
    // and 3, and 3 means the last upload has started.
    val uploaded = photos.mapIndexed { i, p ->
        onUpload(i + 1)
        val part = MultipartBody.Part.createFormData(
            "file", "photo.jpg",
            p.file.asRequestBody("image/jpeg".toMediaType()),
        )
        // Если resumable-загрузка не вернула ответ, файл отправляется обычным запросом.
        val f = resumable?.upload(p.file, "photo.jpg", "image/jpeg") { api.upload(part) } ?: api.upload(part)
        val url = f.str("url") ?: throw IOException("сервер не вернул адрес фото")
        buildJsonObject {
            put("kind", "image"); put("url", url)
            put("name", f.str("name") ?: "photo.jpg")
            put("size", f.long("size") ?: p.file.length())
            put("mime", f.str("mime") ?: "image/jpeg")
            put("width", p.width); put("height", p.height)
        }
    }
    val body = buildJsonObject {
        put("text", text)
        familyId?.let { put("familyId", it) }
        // Visibility follows familyId: null gives public, and any id gives family.
        put("visibility", if (familyId != null) "family" else "public")
        if (uploaded.isNotEmpty()) put("media", JsonArray(uploaded))
    }
    val post = Post.fromJson(api.createPost(body))
    _state.update { it.copy(posts = FeedLogic.prepend(it.posts, post)) }
    return post
}
