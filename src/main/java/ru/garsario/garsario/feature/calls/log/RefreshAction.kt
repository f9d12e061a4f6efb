/*
 * Adapts the view model's refresh call to a no-argument function.
 */
package ru.garsario.garsario.feature.calls.log

private class RefreshAction(
    private val viewModel: CallsLogViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
