/*
 * A (ThemeMode) -> Unit callback that hands each chosen mode to ThemesViewModel.setMode.
 */
package ru.garsario.garsario.feature.themes.ui

import ru.garsario.garsario.core.theme.ThemeMode

private class ThemeModeSetter(
    private val viewModel: ThemesViewModel,
) : (ThemeMode) -> Unit {
    override fun invoke(
        mode: ThemeMode,
    ) {
        viewModel.setMode(mode)
    }
}
