/*
 * Declares three top-level composable lambdas. One draws the call-screen background, and the other
 * two render IncomingCallScreen with fixed sample names and callbacks that do nothing.
 */
package ru.garsario.garsario.feature.calls.incoming

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.ui.wallpaper.ThemeWallpaperLayer
import ru.garsario.garsario.ui.wallpaper.callWallpaperScrim

/**
 * Reads the palette from the current composition. callWallpaperScrim receives p.isDark, so the
 * overlay colour follows the light or dark palette.
 */
@Suppress("ktlint:standard:function-naming")
internal val `lambda-149985297`: @Composable () -> Unit = {
    val p = LocalAppPalette.current
    // Фон экрана: обои темы и затемняющая подложка поверх них.
    ThemeWallpaperLayer(p, Modifier.fillMaxSize())
    Box(Modifier.fillMaxSize().background(callWallpaperScrim(p.isDark)))
}

/**
 * The two screen lambdas differ only in the name string and the second boolean argument; in both,
 * the third argument is null and both callbacks are empty.
 */
@Suppress("ktlint:standard:function-naming")
internal val `lambda-1187967622`: @Composable () -> Unit = {
    IncomingCallScreen(
        "Мария Сергеевна Иванова-Смирнова",
        true,
        null,
        {},
        {},
    )
}

@Suppress("ktlint:standard:function-naming")
internal val `lambda-2116944607`: @Composable () -> Unit = {
    IncomingCallScreen(
        "Иван Петров",
        false,
        null,
        {},
        {},
    )
}
