/*
 * Forwards each query string it receives, unchanged, to the view model's setQuery.
 */
package ru.garsario.garsario.feature.share

    internal class ShareSetQuery(
        private val viewModel: ShareViewModel,
    ) : (String) -> Unit {
        override fun invoke(query: String) = viewModel.setQuery(query)
    }
