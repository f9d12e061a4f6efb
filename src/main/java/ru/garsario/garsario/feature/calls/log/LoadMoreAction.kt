/*
 * Adapts the view model's loadMore call to a no-argument function.
 */
package ru.garsario.garsario.feature.calls.log

private class LoadMoreAction(
    private val viewModel: CallsLogViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadMore()
    }
}
