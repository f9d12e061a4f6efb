/*
 * Wraps StatusesViewModel.closeViewer as a no-argument function value, holding only the view
 * model.
 */
package ru.garsario.garsario.feature.statuses.ui

/** Закрыть вьюер. */
class CloseViewerAction161(
    private val viewModel: StatusesViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeViewer()
    }
}
