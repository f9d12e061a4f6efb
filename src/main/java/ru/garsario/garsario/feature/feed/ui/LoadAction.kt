/*
 * No-argument callback that starts the comments view model's load each time it runs.
 */
package ru.garsario.garsario.feature.feed.ui

private class LoadAction(
    private val viewModel: CommentsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
