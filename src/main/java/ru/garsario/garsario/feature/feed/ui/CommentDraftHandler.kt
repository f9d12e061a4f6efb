/*
 * Forwards each edited draft string to the comments view model's onDraft.
 */
package ru.garsario.garsario.feature.feed.ui

private class CommentDraftHandler(
    private val viewModel: CommentsViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.onDraft(text)
    }
}
