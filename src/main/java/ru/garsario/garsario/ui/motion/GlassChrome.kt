/*
 * Wraps the Material top app bar and large top app bar so that, when glass is allowed, a glass
 * surface is drawn behind the bar. Both public functions forward their arguments to
 * GlassAppBarFrame. The frame decides whether glass applies and hands back a modifier and a set of
 * colors, which the Material bar then uses. The frame also narrows LocalCommonGlassEnabled for
 * everything composed inside the bar, so nested glass stays on only when the window provides a
 * backdrop.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package ru.garsario.garsario.ui.motion

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.Dp
import ru.garsario.garsario.ui.currentWindowGlassBackdrop093

// Wallpaper glass for Material app bars, applied only when the window provides a glass backdrop.

@Composable
private fun chromeInWallpaperWindow(): Boolean =
    currentWindowGlassBackdrop093() != null

/**
 * Common glass equivalent of [TopAppBar]. The frame draws a glass surface behind the bar;
 * the inner Material bar gets transparent container colors.
 */
@Composable
fun TopAppBar(
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    expandedHeight: Dp = TopAppBarDefaults.TopAppBarExpandedHeight,
    windowInsets: WindowInsets = TopAppBarDefaults.windowInsets,
    colors: TopAppBarColors = TopAppBarDefaults.topAppBarColors(),
    scrollBehavior: TopAppBarScrollBehavior? = null,
    glassEnabled: Boolean = true,
) {
    // The inner TopAppBar call resolves to the Material one, because explicit imports take
    // priority over same-package declarations. scrollBehavior goes to both: the frame uses it to
    // decide on glass, and the Material bar uses it to scroll.
    GlassAppBarFrame(
        modifier = modifier,
        colors = colors,
        behavior = scrollBehavior,
        glassEnabled = glassEnabled,
    ) { frameModifier, innerColors ->
        TopAppBar(
            title = title,
            modifier = frameModifier,
            navigationIcon = navigationIcon,
            actions = actions,
            expandedHeight = expandedHeight,
            windowInsets = windowInsets,
            colors = innerColors,
            scrollBehavior = scrollBehavior,
        )
    }
}

/** Common glass equivalent of [LargeTopAppBar]; see [TopAppBar]. */
@Composable
fun LargeTopAppBar(
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    collapsedHeight: Dp = TopAppBarDefaults.LargeAppBarCollapsedHeight,
    expandedHeight: Dp = TopAppBarDefaults.LargeAppBarExpandedHeight,
    windowInsets: WindowInsets = TopAppBarDefaults.windowInsets,
    colors: TopAppBarColors = TopAppBarDefaults.largeTopAppBarColors(),
    scrollBehavior: TopAppBarScrollBehavior? = null,
    glassEnabled: Boolean = true,
) {
    // Same flow as TopAppBar; the collapsed and expanded heights pass straight through to the
    // Material large bar.
    GlassAppBarFrame(
        modifier = modifier,
        colors = colors,
        behavior = scrollBehavior,
        glassEnabled = glassEnabled,
    ) { frameModifier, innerColors ->
        LargeTopAppBar(
            title = title,
            modifier = frameModifier,
            navigationIcon = navigationIcon,
            actions = actions,
            collapsedHeight = collapsedHeight,
            expandedHeight = expandedHeight,
            windowInsets = windowInsets,
            colors = innerColors,
            scrollBehavior = scrollBehavior,
        )
    }
}

/**
 * The content lambda must use the modifier and colors it receives rather than the originals, or
 * the glass surface and the transparent container will not both take effect.
 */
@Composable
private fun GlassAppBarFrame(
    modifier: Modifier,
    colors: TopAppBarColors,
    behavior: TopAppBarScrollBehavior?,
    glassEnabled: Boolean,
    content: @Composable (Modifier, TopAppBarColors) -> Unit,
) {
    // Read once and used twice: in the glass decision and in the value provided to nested content.
    val inWindow = chromeInWallpaperWindow()
    // Reads the outer LocalCommonGlassEnabled before the provider below narrows it. An Unspecified
    // or fully transparent container gives the plain bar, as does a scroll behavior whose scrolled
    // color differs from the resting one.
    val glass =
        glassEnabled && LocalCommonGlassEnabled.current && inWindow &&
            colors.containerColor != Color.Unspecified &&
            colors.containerColor.alpha > 0f &&
            // Scroll-dependent container colors fall back to the plain Material bar.
            (behavior == null || colors.containerColor == colors.scrolledContainerColor)
    // Nested glass surfaces stay enabled only inside a wallpaper window.
    CompositionLocalProvider(LocalCommonGlassEnabled provides (LocalCommonGlassEnabled.current && inWindow)) {
        // With no glass, the modifier and colors pass through unchanged.
        if (!glass) {
            content(modifier, colors)
        } else {
            val background = MaterialTheme.colorScheme.surface
            // Built from the requested container and the theme surface; it is used only to choose
            // the foreground color.
            val containerColor = opaqueGlassContainer(colors.containerColor, background)
            // maxBy returns the first color with the highest glassTintAlpha091 score, so on a tie
            // the title color wins. The list always holds four entries, so maxBy cannot fail on an
            // empty list.
            val contentColor = listOf(
                colors.titleContentColor,
                colors.navigationIconContentColor,
                colors.actionIconContentColor,
                colors.subtitleContentColor,
            ).maxBy { color ->
                glassTintAlpha091(containerColor, background, color)
            }
            // The glass surface gets the original container color. Both inner container colors
            // become transparent so that the Material bar, even while scrolled, does not paint
            // over the glass.
            content(
                modifier.commonGlassSurface(
                    shape = RectangleShape,
                    container = colors.containerColor,
                    foreground = contentColor,
                ),
                colors.copy(
                    containerColor = Color.Transparent,
                    scrolledContainerColor = Color.Transparent,
                ),
            )
        }
    }
}
