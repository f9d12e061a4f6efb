/*
 * Calls StatusesViewModel.closeViewer from a suspend invoke so coroutine code can call it.
 */
package ru.garsario.garsario.feature.statuses.ui

/** Закрыть вьюер. */
class CloseViewerCoroutine10(
    private val viewModel: StatusesViewModel,
) {
    suspend operator fun invoke() {
        viewModel.closeViewer()
    }
}
