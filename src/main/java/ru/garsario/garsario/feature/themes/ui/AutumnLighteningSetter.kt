/*
 * A function object that hands each integer value straight to ThemesViewModel.setAutumnLightening,
 * unchanged.
 */
package ru.garsario.garsario.feature.themes.ui

private class AutumnLighteningSetter(
    private val viewModel: ThemesViewModel,
) : (Int) -> Unit {
    override fun invoke(
        value: Int,
    ) {
        viewModel.setAutumnLightening(value)
    }
}
