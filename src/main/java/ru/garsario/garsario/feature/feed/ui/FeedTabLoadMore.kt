/*
 * Adapts FeedViewModel.loadMore into a no-argument function usable as a callback.
 */
package ru.garsario.garsario.feature.feed.ui

internal class FeedTabLoadMore(private val viewModel: FeedViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadMore()
}
