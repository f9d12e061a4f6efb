/*
 * Adds or removes one comment's id in a shared set of selected ids whenever its checkbox changes,
 * assigning a new set each time.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.runtime.MutableState
import ru.garsario.garsario.feature.feed.data.PostComment

private class CommentSelectionToggle(
    private val comment: PostComment,
    private val selectedComments: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Checking an id already in the set, or unchecking one that is absent, yields an equal
        // set.
        val updated = if (checked) {
            selectedComments.value + comment.id
        } else {
            selectedComments.value - comment.id
        }
        selectedComments.value = updated
    }
}
