/*
 * A (Boolean) -> Unit callback that passes each on/off value to
 * ThemesViewModel.setWallpaperMotion.
 */
package ru.garsario.garsario.feature.themes.ui

private class WallpaperMotionSetter(
    private val viewModel: ThemesViewModel,
) : (Boolean) -> Unit {
    override fun invoke(
        enabled: Boolean,
    ) {
        viewModel.setWallpaperMotion(enabled)
    }
}
