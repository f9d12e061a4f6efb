/*
 * Adapts a no-argument callback into the view model's send call.
 */
package ru.garsario.garsario.feature.share

    internal class ShareSendAction(
        private val viewModel: ShareViewModel,
    ) : () -> Unit {
        override fun invoke() = viewModel.send()
    }
