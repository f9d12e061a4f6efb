/*
 * Zero-argument callback that forwards each call to the view model's retry.
 */
package ru.garsario.garsario.feature.moderation.ui

internal class RetryAction(private val viewModel: AdminModerationViewModel) :
    Function0<Unit> {
    override fun invoke() {
        viewModel.retry()
    }
}
