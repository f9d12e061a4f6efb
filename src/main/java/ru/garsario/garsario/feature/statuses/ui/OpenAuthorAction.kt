/*
 * Passes the StatusAuthorGroup it receives to StatusesViewModel.openAuthor unchanged, as a
 * one-argument function value.
 */
package ru.garsario.garsario.feature.statuses.ui

class OpenAuthorAction(
    private val viewModel: StatusesViewModel,
) : (StatusAuthorGroup) -> Unit {
    override fun invoke(group: StatusAuthorGroup) {
        viewModel.openAuthor(group)
    }
}
