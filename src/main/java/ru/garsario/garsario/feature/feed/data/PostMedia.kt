/*
 * Extracts the image entries from a post's media field, which may be an array, a single object or
 * a single string. photos turns the field into a sequence, and photo keeps each element only if it
 * is judged an image.
 */
package ru.garsario.garsario.feature.feed.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Разбор поля media поста: строки-URL или объекты {url,kind,width,height}. */
object PostMedia {
    /**
     * Needs an image extension at the very end, optionally followed by a query: "a/b.JPG?x=1"
     * matches, "a.jpg/page" does not.
     */
    private val IMAGE_EXT =
        Regex("""\.(jpe?g|png|webp|gif|heic|heif|bmp)(\?.*)?$""", RegexOption.IGNORE_CASE)

    fun photos(media: JsonElement?): List<PostPhoto> {
        val items: Sequence<JsonElement> = when (media) {
            is JsonArray -> media.asSequence()
            is JsonObject -> sequenceOf(media)
            is JsonPrimitive -> if (media.isString) sequenceOf(media) else emptySequence()
            else -> emptySequence()
        }
        return items.mapNotNull { photo(it) }.toList()
    }

    private fun photo(e: JsonElement): PostPhoto? = when (e) {
        is JsonPrimitive -> {
            val url = e.takeIf { it.isString }?.content?.trim().orEmpty()
            if (url.isNotEmpty() && IMAGE_EXT.containsMatchIn(url)) PostPhoto(url) else null
        }
        is JsonObject -> {
            val raw = e.str("url")?.trim().orEmpty()
            val kind = e.str("kind") ?: e.str("type")
            val mime = e.str("mime")
            // An explicit kind or type outranks mime, which outranks the extension, so
            // {kind:"video"} with a .jpg URL is dropped.
            val isImage = when {
                kind != null -> kind == "image" || kind == "photo"
                mime != null -> mime.startsWith("image/")
                else -> IMAGE_EXT.containsMatchIn(raw)
            }
            if (raw.isEmpty() || !isImage) null
            else PostPhoto(raw, e.int("width"), e.int("height"))
        }
        else -> null
    }
}
