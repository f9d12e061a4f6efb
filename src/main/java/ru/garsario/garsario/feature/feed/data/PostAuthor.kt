/*
 * Builds a post author from a JSON object in which only id is required, while first and last names
 * default to empty strings and the avatar URL to null.
 */
package ru.garsario.garsario.feature.feed.data

import kotlinx.serialization.json.JsonObject

import ru.garsario.garsario.core.util.DartCompat

data class PostAuthor(
    val id: String,
    val firstName: String = "",
    val lastName: String = "",
    val avatarUrl: String? = null,
) {
    /**
     * Joins the first and last name with one space and passes the result through DartCompat.trim.
     */
    val name: String get() = DartCompat.trim("$firstName $lastName")

    companion object {
        // Throws IllegalStateException via error() when the id is absent.
        fun fromJson(j: JsonObject): PostAuthor = PostAuthor(
            id = j.str("id")
                ?: error("автор без id"),
            firstName = j.str("firstName") ?: "",
            lastName = j.str("lastName") ?: "",
            avatarUrl = j.str("avatarUrl"),
        )
    }
}
