/*
 * Forwards each index it is called with to ThemesViewModel.setTextScaleIndex, unchanged.
 */
package ru.garsario.garsario.feature.themes.ui

private class TextScaleIndexSetter(
    private val viewModel: ThemesViewModel,
) : (Int) -> Unit {
    override fun invoke(
        index: Int,
    ) {
        viewModel.setTextScaleIndex(index)
    }
}
