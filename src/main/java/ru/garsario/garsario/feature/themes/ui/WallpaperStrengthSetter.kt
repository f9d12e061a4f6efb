/*
 * Forwards each integer strength value it receives, unchanged, to
 * ThemesViewModel.setWallpaperStrength.
 */
package ru.garsario.garsario.feature.themes.ui

private class WallpaperStrengthSetter(
    private val viewModel: ThemesViewModel,
) : (Int) -> Unit {
    override fun invoke(
        value: Int,
    ) {
        viewModel.setWallpaperStrength(value)
    }
}
