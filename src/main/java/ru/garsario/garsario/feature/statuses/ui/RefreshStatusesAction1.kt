/*
 * Forwards a no-argument callback to StatusesViewModel.refresh and adds nothing more.
 */
package ru.garsario.garsario.feature.statuses.ui

class RefreshStatusesAction1(
    private val viewModel: StatusesViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
