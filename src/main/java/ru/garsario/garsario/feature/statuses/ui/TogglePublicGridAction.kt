/*
 * Forwards a no-argument callback to StatusesViewModel.togglePublicGrid and adds no logic.
 */
package ru.garsario.garsario.feature.statuses.ui

class TogglePublicGridAction(
    private val viewModel: StatusesViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.togglePublicGrid()
    }
}
