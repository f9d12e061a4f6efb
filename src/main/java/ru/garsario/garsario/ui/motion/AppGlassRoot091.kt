/*
 * Builds a screen root whose background is recorded into a graphics layer, which is wrapped in a
 * GlassBackdrop088 and provided to the content through LocalGlassBackdrop088. The background's
 * modifier binds the backdrop to the current root view and stores the background's root position
 * on each layout pass. On each draw it re-records the layer. The solid-color variant swaps the
 * theme wallpaper for a plain colored box.
 */
package ru.garsario.garsario.ui.motion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalView
import ru.garsario.garsario.core.theme.AppPalette
import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.ui.GlassBackdrop088
import ru.garsario.garsario.ui.LocalGlassBackdrop088
import ru.garsario.garsario.ui.wallpaper.ThemeWallpaperLayer

/** Корневой контейнер стекла с однотонным фоном вместо обоев темы. */
@Composable
fun SolidScreenGlassRoot093(
    color: Color = MaterialTheme.colorScheme.background,
    content: @Composable () -> Unit,
) {
    AppGlassRoot091(
        palette = LocalAppPalette.current,
        background = { modifier -> Box(modifier.background(color)) },
        content = content,
    )
}

@Composable
fun AppGlassRoot091(
    palette: AppPalette,
    modifier: Modifier = Modifier,
    background: (@Composable (Modifier) -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val contentLayer = rememberGraphicsLayer()
    val view = LocalView.current
    // Keyed on the layer and view, so recompositions reuse one backdrop instance and a new one is
    // made only when either changes.
    val backdrop = remember(contentLayer, view) {
        GlassBackdrop088(contentLayer, view.rootView)
    }

    Box(modifier) {
        val contentModifier = Modifier
            .matchParentSize()
            .onGloballyPositioned { coordinates ->
                backdrop.bindRoot093(view.rootView)
                // Position is in root coordinates, relative to the same root view the backdrop was
                // just bound to.
                backdrop.position = coordinates.positionInRoot()
            }
            .drawWithContent {
                // Skips recording while the area is empty, for example before the first layout, so
                // the previously recorded layer is left as it was.
                if (size.width <= 0f || size.height <= 0f) return@drawWithContent
                backdrop.bindRoot093(view.rootView)
                // Records the background into the shared layer and then draws that layer, so the
                // background still shows on screen while the backdrop holds the same picture.
                contentLayer.record { this@drawWithContent.drawContent() }
                drawLayer(contentLayer)
            }

        // Whichever background is used receives the recording modifier: the supplied lambda if
        // given, otherwise the theme wallpaper.
        background?.invoke(contentModifier) ?: run {
            ThemeWallpaperLayer(palette, contentModifier, null, 0)
        }

        // Declared after the background inside the Box, so the content is drawn on top of it and
        // is not part of the recorded layer.
        CompositionLocalProvider(LocalGlassBackdrop088 provides backdrop, content)
    }
}
