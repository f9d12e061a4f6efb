package ru.garsario.garsario.ui.wallpaper

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.garsario.garsario.core.theme.LocalAppPalette

/** Empty content for the heritage background. */
internal val heritageBackground: @Composable BoxScope.() -> Unit = {}

/**
 * Scrim filling the parent box, tinted by [callWallpaperScrim] for the
 * current palette's dark flag.
 */
internal val chatWallpaperScrim: @Composable BoxScope.() -> Unit = {
    Box(Modifier.matchParentSize().background(callWallpaperScrim(LocalAppPalette.current.isDark)))
}
