/*
 * Forwards a no-argument callback to StatusesViewModel.onGridNearEnd and adds nothing more.
 */
package ru.garsario.garsario.feature.statuses.ui

class GridNearEndAction4(
    private val viewModel: StatusesViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onGridNearEnd()
    }
}
