/*
 * Forwards a no-argument callback to StatusesViewModel.onFocused and keeps no state of its own.
 */
package ru.garsario.garsario.feature.statuses.ui

class OnFocusedAction11(
    private val viewModel: StatusesViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onFocused()
    }
}
