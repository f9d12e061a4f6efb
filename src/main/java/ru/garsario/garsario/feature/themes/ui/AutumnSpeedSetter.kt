/*
 * Passes every integer it receives, unchanged, to ThemesViewModel.setAutumnSpeed.
 */
package ru.garsario.garsario.feature.themes.ui

private class AutumnSpeedSetter(
    private val viewModel: ThemesViewModel,
) : (Int) -> Unit {
    override fun invoke(
        value: Int,
    ) {
        viewModel.setAutumnSpeed(value)
    }
}
