/*
 * Wraps the view model's pull-refresh as a plain no-argument callback.
 */
package ru.garsario.garsario.feature.feed.ui

// Ссылка на FeedViewModel.pullRefresh.
internal class FeedTabPullRefresh(private val viewModel: FeedViewModel) : () -> Unit {
    override fun invoke() = viewModel.pullRefresh()
}
