/*
 * Binds one comment so that each reaction string picked in the UI goes to reactComment for that
 * comment.
 */
package ru.garsario.garsario.feature.feed.ui

import ru.garsario.garsario.feature.feed.data.PostComment

private class ReactCommentHandler(
    private val viewModel: CommentsViewModel,
    private val comment: PostComment,
) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.reactComment(comment, text)
    }
}
