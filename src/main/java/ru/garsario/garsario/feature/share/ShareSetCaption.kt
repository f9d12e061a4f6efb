/*
 * Forwards each caption string it receives, unchanged, to the view model's setCaption.
 */
package ru.garsario.garsario.feature.share

    internal class ShareSetCaption(
        private val viewModel: ShareViewModel,
    ) : (String) -> Unit {
        override fun invoke(caption: String) = viewModel.setCaption(caption)
    }
