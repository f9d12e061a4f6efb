/*
 * Forwards each integer it is called with, unchanged, to ThemesViewModel.setAutumnDensity.
 */
package ru.garsario.garsario.feature.themes.ui

private class AutumnDensitySetter(
    private val viewModel: ThemesViewModel,
) : (Int) -> Unit {
    override fun invoke(
        value: Int,
    ) {
        viewModel.setAutumnDensity(value)
    }
}
