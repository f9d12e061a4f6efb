/*
 * A (ChatWallpaperMode) -> Unit callback that forwards each selected wallpaper mode unchanged to
 * ThemesViewModel.setWallpaper.
 */
package ru.garsario.garsario.feature.themes.ui

import ru.garsario.garsario.core.theme.ChatWallpaperMode

private class WallpaperSetter(
    private val viewModel: ThemesViewModel,
) : (ChatWallpaperMode) -> Unit {
    override fun invoke(
        mode: ChatWallpaperMode,
    ) {
        viewModel.setWallpaper(mode)
    }
}
