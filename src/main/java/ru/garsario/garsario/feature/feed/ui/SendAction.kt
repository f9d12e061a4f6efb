/*
 * No-argument callback that asks the comments view model to send.
 */
package ru.garsario.garsario.feature.feed.ui

private class SendAction(
    private val viewModel: CommentsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.send()
    }
}
