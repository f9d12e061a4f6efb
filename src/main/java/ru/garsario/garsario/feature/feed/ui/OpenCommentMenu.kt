/*
 * Opens a context menu for one comment by writing two shared state holders: the anchor rectangle
 * and the chosen comment.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntRect
import ru.garsario.garsario.feature.feed.data.PostComment
import ru.garsario.garsario.ui.motion.FloatingContextAnchor103

private class OpenCommentMenu(
    private val menuAnchor: FloatingContextAnchor103,
    private val comment: PostComment,
    private val selectedAnchor: MutableState<IntRect>,
    private val selectedComment: MutableState<PostComment?>,
) : () -> Unit {
    override fun invoke() {
        // The bounds are read when the callback runs, not when it is built, and are written before
        // the comment is set.
        selectedAnchor.value = menuAnchor.bounds
        selectedComment.value = comment
    }
}
