/*
 * Same as FeedTabPullRefresh: a no-argument callback calling FeedViewModel.pullRefresh.
 */
package ru.garsario.garsario.feature.feed.ui

internal class FeedTabPullRefreshAlt(private val viewModel: FeedViewModel) : () -> Unit {
    override fun invoke() = viewModel.pullRefresh()
}
