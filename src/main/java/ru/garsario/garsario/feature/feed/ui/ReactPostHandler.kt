/*
 * Passes each chosen reaction string to the view model's reactPost.
 */
package ru.garsario.garsario.feature.feed.ui

private class ReactPostHandler(
    private val viewModel: CommentsViewModel,
) : (String) -> Unit {
    override fun invoke(reaction: String) {
        viewModel.reactPost(reaction)
    }
}
