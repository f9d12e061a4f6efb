/*
 * Turns one server JSON object into an immutable feed Post. fromJson reads top-level fields and
 * the nested family, _count and channel objects, passes media to PostMedia.photos, picks video
 * entries from the same array itself, and leaves reaction summaries to reactionGroups. A missing
 * id or author throws, while most other absent fields become null, zero, false or empty.
 */
package ru.garsario.garsario.feature.feed.data

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.feature.chats.data.Attachment

/**
 * Counts default to zero, and the delete and moderation flags default to false.
 */
data class Post(
    val id: String,
    val author: PostAuthor,
    val text: String,
    val familyId: String? = null,
    val familyName: String? = null,
    val createdAt: Instant,
    val commentsCount: Int = 0,
    val reactionsCount: Int = 0,
    val myReaction: String? = null,
    val photos: List<PostPhoto> = emptyList(),
    /** Видео поста (элементы media с kind = "video"). */
    val videos: List<Attachment> = emptyList(),
    val channelName: String? = null,
    val channelAvatarUrl: String? = null,
    val channelId: String? = null,
    /** Сводка эмодзи-реакций по посту. */
    val reactionGroups: List<ReactionGroup> = emptyList(),
    /** true, если можно модерировать комментарии к посту. */
    val canModerateComments: Boolean = false,
    /** true, если можно удалить пост. */
    val canDeletePost: Boolean = false,
    /** null, если сервер не прислал значение. */
    val canComment: Boolean? = null,
    /** null, если сервер не прислал значение. */
    val canReact: Boolean? = null,
) {
    /**
     * True for any non-null myReaction, so it does not tell reaction kinds apart.
     */
    val liked: Boolean get() = myReaction != null

    companion object {
        /**
         * now is used only for parsing createdAt, so passing a fixed Instant makes the result
         * repeatable.
         */
        fun fromJson(j: JsonObject, now: Instant = Instant.now()): Post {
            // fam and cnt are null when the key is absent or not an object, so every nested read
            // goes through ?.let.
            val fam = j["family"] as? JsonObject
            val cnt = j["_count"] as? JsonObject
            // A missing id, or an author that is missing or not an object, fails here with
            // IllegalStateException before any other field is read.
            val id = str(j, "id") ?: error("запись без id")
            val author = PostAuthor.fromJson(j["author"] as? JsonObject ?: error("запись без автора"))
            // familyId and channelId prefer the top-level field and fall back to the nested id.
            // canComment and canReact stay null unless the content is exactly true or false.
            return Post(
                id = id,
                author = author,
                text = str(j, "text").orEmpty(),
                familyId = str(j, "familyId") ?: fam?.let { str(it, "id") },
                familyName = fam?.let { str(it, "name") },
                createdAt = HumanDate.parseServerDateOr(j["createdAt"], now),
                commentsCount = cnt?.let { int_(it, "comments") } ?: 0,
                reactionsCount = cnt?.let { int_(it, "reactions") } ?: 0,
                myReaction = str(j, "myReaction"),
                photos = PostMedia.photos(j["media"]),
                videos = (j["media"] as? JsonArray).orEmpty().mapNotNull { el: JsonElement ->
                    val o = el as? JsonObject
                    val url = o?.let { str(it, "url") }
                    // Keeps only objects whose kind is exactly video and whose url is non-blank.
                    // For example, a video entry with url " " is dropped by mapNotNull.
                    if (o != null && str(o, "kind") == "video" && !url.isNullOrBlank()) {
                        Attachment(
                            kind = "video",
                            url = url,
                            width = int_(o, "width"),
                            height = int_(o, "height"),
                            thumbUrl = str(o, "thumbUrl"),
                        )
                    } else null
                },
                channelName = (j["channel"] as? JsonObject)?.let { str(it, "name") },
                channelId = str(j, "channelId") ?: (j["channel"] as? JsonObject)?.let { str(it, "id") },
                channelAvatarUrl = (j["channel"] as? JsonObject)?.let { str(it, "avatarUrl") },
                reactionGroups = reactionGroups(j),
                canModerateComments = (j["canModerateComments"] as? JsonPrimitive)?.content == "true",
                canDeletePost = (j["canDeletePost"] as? JsonPrimitive)?.content == "true",
                canComment = (j["canComment"] as? JsonPrimitive)?.content?.toBooleanStrictOrNull(),
                canReact = (j["canReact"] as? JsonPrimitive)?.content?.toBooleanStrictOrNull(),
            )
        }
    }
}
