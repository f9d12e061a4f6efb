package ru.garsario.garsario.feature.feed.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Фото поста в `media`: ссылка на загрузку и чем зашифровано содержимое. */
data class MediaRef(val reference: String, val encrypted: Boolean, val contentCipher: String) {
    fun toJson(): JsonObject = buildJsonObject {
        put("kind", "image")
        put("reference", reference)
        put("encrypted", encrypted)
        put("contentCipher", contentCipher)
    }
}

/** Тело POST posts: текст, семья (null — пост не для одной семьи) и фото; без фото ключа `media` нет. */
internal fun FeedPostRequest(text: String, familyId: String?, media: List<JsonObject>): JsonObject = buildJsonObject {
    put("text", text)
    familyId?.let { put("familyId", it) }
    if (media.isNotEmpty()) put("media", JsonArray(media))
}
