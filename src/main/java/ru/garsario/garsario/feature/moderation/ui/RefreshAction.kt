/*
 * Zero-argument callback that asks the view model to refresh on each call.
 */
package ru.garsario.garsario.feature.moderation.ui

internal class RefreshAction(private val viewModel: AdminModerationViewModel) :
    Function0<Unit> {
    override fun invoke() {
        viewModel.refresh()
    }
}
