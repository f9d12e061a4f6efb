/*
 * Serializable route holding a post id, a comment flag defaulting to true, and optional highlight
 * targets.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data class CommentsRoute(
    val postId: String,
    val canComment: Boolean = true,
    val highlightCommentId: String? = null,
    val highlightPost: Boolean = false,
)
