/*
 * Wraps StatusesViewModel.closeViewer as a no-argument function value for callbacks.
 */
package ru.garsario.garsario.feature.statuses.ui

/** Закрыть вьюер. */
class CloseViewerAction14(
    private val viewModel: StatusesViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeViewer()
    }
}
