/*
 * Forwards a no-argument callback to StatusesViewModel.onGridNearEnd, holding only the view model.
 */
package ru.garsario.garsario.feature.statuses.ui

class GridNearEndAction93(
    private val viewModel: StatusesViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onGridNearEnd()
    }
}
