/*
 * Forwards a no-argument callback to StatusesViewModel.refresh and keeps no state.
 */
package ru.garsario.garsario.feature.statuses.ui

class RefreshStatusesAction6(
    private val viewModel: StatusesViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
