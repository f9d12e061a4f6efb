/*
 * Forwards a no-argument callback to StatusesViewModel.refresh without extra logic.
 */
package ru.garsario.garsario.feature.statuses.ui

class RefreshStatusesAction91(
    private val viewModel: StatusesViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
