/*
 * Wraps StatusesViewModel.refresh as a plain no-argument function value for callbacks.
 */
package ru.garsario.garsario.feature.statuses.ui

class RefreshStatusesAction8(
    private val viewModel: StatusesViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
