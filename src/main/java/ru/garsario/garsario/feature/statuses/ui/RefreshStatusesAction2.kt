/*
 * Turns StatusesViewModel.refresh into a no-argument function value for UI callbacks.
 */
package ru.garsario.garsario.feature.statuses.ui

class RefreshStatusesAction2(
    private val viewModel: StatusesViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
