/*
 * Forwards a no-argument callback to StatusesViewModel.refresh, holding only the view model.
 */
package ru.garsario.garsario.feature.statuses.ui

class RefreshStatusesAction12(
    private val viewModel: StatusesViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
