/*
 * Adapts a no-argument callback into the view model's error dismissal.
 */
package ru.garsario.garsario.feature.share

    internal class ShareDismissError(
        private val viewModel: ShareViewModel,
    ) : () -> Unit {
        override fun invoke() = viewModel.dismissError()
    }
