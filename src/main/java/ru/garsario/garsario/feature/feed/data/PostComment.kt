/*
 * Parses one post comment from JSON, building its author with PostAuthor.fromJson and reading its
 * parent link, own reaction and reaction groups. The now parameter defaults to the current instant
 * and goes to HumanDate.parseServerDateOr together with createdAt.
 */
package ru.garsario.garsario.feature.feed.data

import java.time.Instant

import kotlinx.serialization.json.JsonObject

import ru.garsario.garsario.core.util.HumanDate

data class PostComment(
    val id: String,
    val author: PostAuthor,
    val text: String,
    val createdAt: Instant,
    val parentId: String? = null,
    val myReaction: String? = null,
    val reactionGroups: List<ReactionGroup> = emptyList(),
) {
    companion object {
        fun fromJson(j: JsonObject, now: Instant = Instant.now()): PostComment {
            val id = j.str("id") ?: error("комментарий без id")
            // The safe cast makes an author that is present but not a JSON object fail the same
            // way as a missing one: with IllegalStateException, like a missing id.
            val author = (j["author"] as? JsonObject)
                ?: error("комментарий без автора")
            return PostComment(
                id = id,
                author = PostAuthor.fromJson(author),
                text = j.str("text") ?: "",
                createdAt = HumanDate.parseServerDateOr(j["createdAt"], now),
                parentId = j.str("parentId"),
                myReaction = j.str("myReaction"),
                reactionGroups = reactionGroups(j),
            )
        }
    }
}
