/*
 * Adapts AdminViewModel.refresh into a plain () -> Unit callback.
 */
package ru.garsario.garsario.feature.admin.ui

class AdminRefreshAction(private val viewModel: AdminViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
