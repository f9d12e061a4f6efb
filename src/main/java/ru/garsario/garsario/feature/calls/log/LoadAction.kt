/*
 * Adapts the view model's load call to a no-argument function.
 */
package ru.garsario.garsario.feature.calls.log

private class LoadAction(
    private val viewModel: CallsLogViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
