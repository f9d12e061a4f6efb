/*
 * Holds one status parsed from a server JSON object, and fromJson reads each field through the
 * lenient text, number and flag readers, so missing or mistyped fields fall back to defaults
 * instead of throwing. fromJson never sets paginationCursor114, so it stays null unless a caller
 * copies one in. isPhoto and cleanCaption are worked out from the stored fields each time they are
 * read.
 */
package ru.garsario.garsario.feature.statuses.data

import java.time.Instant

import kotlinx.serialization.json.JsonObject

import ru.garsario.garsario.core.util.HumanDate

// Модель статуса.
data class StatusItem(
    val id: String,
    val kind: String = "video",
    val videoUrl: String,
    val thumbUrl: String? = null,
    val caption: String? = null,
    val durationMs: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val views: Int = 0,
    val likes: Int = 0,
    val comments: Int = 0,
    val likedByMe: Boolean = false,
    val mine: Boolean = false,
    val author: StatusAuthor = StatusAuthor(""),
    val createdAt: java.time.Instant? = null,
    // Аудитория: 'public' или 'contacts'; иные значения из JSON дают null.
    val audience: String? = null,
    // Курсор постраничной загрузки.
    val paginationCursor114: String? = null,
) {
    /**
     * True only for an exact match, so a kind set directly through the constructor as "Photo"
     * counts as not a photo.
     */
    val isPhoto: Boolean get() = kind == KIND_PHOTO

    // Подпись, очищенная от крайних пробелов/переводов строк — пустая -> null.
    val cleanCaption: String? get() = caption?.trim()?.takeIf { it.isNotEmpty() }

    companion object {
        // Значения kind.
        const val KIND_VIDEO = "video"
        const val KIND_PHOTO = "photo"

        /**
         * A missing id or videoUrl becomes an empty string, not null. A kind of "PHOTO" or any
         * other value turns into video. Counters go through number(), so a views value of 12.7
         * becomes 12, and a string "12" becomes 0. An audience of "friends" is stored as null.
         */
        fun fromJson(j: JsonObject): StatusItem = StatusItem(
            id = j.text("id") ?: "",
            kind = if (j.text("kind") == KIND_PHOTO) KIND_PHOTO else KIND_VIDEO,
            videoUrl = j.text("videoUrl") ?: "",
            thumbUrl = j.text("thumbUrl"),
            caption = j.text("caption"),
            durationMs = j.number("durationMs"),
            width = j.number("width")?.toInt(),
            height = j.number("height")?.toInt(),
            views = j.number("views")?.toInt() ?: 0,
            likes = j.number("likes")?.toInt() ?: 0,
            comments = j.number("comments")?.toInt() ?: 0,
            likedByMe = j.flag("likedByMe"),
            mine = j.flag("mine"),
            author = StatusAuthor.fromJson(j["author"] as? JsonObject),
            createdAt = HumanDate.parseServerDate(j["createdAt"]),
            audience = j.text("audience")?.takeIf { it == "contacts" || it == "public" },
        )
    }
}
