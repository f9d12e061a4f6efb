/*
 * Adapts a no-argument callback so that invoking it cancels the view model's send.
 */
package ru.garsario.garsario.feature.share

    internal class ShareCancelSend(
        private val viewModel: ShareViewModel,
    ) : () -> Unit {
        override fun invoke() = viewModel.cancelSend()
    }
