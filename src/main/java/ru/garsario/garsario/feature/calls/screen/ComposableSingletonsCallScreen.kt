/*
 * Supplies three reusable composable layers for the call screen's background and header. One draws
 * the call wallpaper. Another stacks the themed wallpaper under a scrim picked by the palette's
 * dark flag. The third, which runs inside an AnimatedVisibility, shades the top edge so it can
 * fade in and out with the header.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import kotlin.collections.listOf

import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.ui.wallpaper.CallWallpaper
import ru.garsario.garsario.ui.wallpaper.ThemeWallpaperLayer
import ru.garsario.garsario.ui.wallpaper.callWallpaperScrim

internal object `ComposableSingletons$CallScreenKt` {

    val `lambda$151540422`: @Composable () -> Unit = {
        CallWallpaper()
    }

    /**
     * The scrim Box is emitted after the wallpaper layer, so in a stacking parent it draws over
     * the wallpaper and tints it; both read LocalAppPalette.current.
     */
    val `lambda$_919981351`: @Composable () -> Unit = {
        ThemeWallpaperLayer(
            LocalAppPalette.current,
            Modifier.fillMaxSize(),
        )
        Box(
            Modifier.fillMaxSize()
                .background(callWallpaperScrim(LocalAppPalette.current.isDark)),
        )
    }

    /**
     * The gradient runs from CallColors.headerShade at the top to transparent at the bottom across
     * HEADER_SHADE_H, darkening the strip behind the header.
     */
    val `lambda$13812598`: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(
            Modifier.fillMaxWidth()
                .height(HEADER_SHADE_H)
                .background(
                    Brush.verticalGradient(listOf(CallColors.headerShade, Color.Transparent)),
                ),
        )
    }
}
