/*
 * Adapts AdminViewModel.setQuery into a (String) -> Unit query callback.
 */
package ru.garsario.garsario.feature.admin.ui

class SetQueryAction(private val viewModel: AdminViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.setQuery(query)
    }
}
