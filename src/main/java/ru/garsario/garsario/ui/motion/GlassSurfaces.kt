/*
 * Paints a container-coloured fill behind Compose content. The fill is translucent only when a
 * window backdrop is present and usable; otherwise it is opaque. opaqueGlassContainer first
 * flattens the container colour onto the theme surface. glassTintAlpha091 then picks the lowest
 * fill alpha that still keeps text readable. commonGlassSurface combines both with the glassRim088
 * modifier and decides at draw time which alpha to use. CommonGlassDecoration only narrows
 * LocalCommonGlassEnabled: a nested scope can turn it off but never back on.
 */
package ru.garsario.garsario.ui.motion

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import ru.garsario.garsario.core.theme.contrastRatio
import ru.garsario.garsario.ui.GlassAccessibility089
import ru.garsario.garsario.ui.GlassBackdrop088
import ru.garsario.garsario.ui.LocalGlassBackdrop088
import ru.garsario.garsario.ui.currentWindowGlassBackdrop093
import ru.garsario.garsario.ui.glassBackdropAvailable089
import ru.garsario.garsario.ui.glassRim088
import ru.garsario.garsario.ui.rememberGlassAccessibility089

/**
 * Defaults to true, so glass is on unless an ancestor CommonGlassDecoration passes false.
 */
internal val LocalCommonGlassEnabled = staticCompositionLocalOf { true }

@Composable
fun CommonGlassDecoration(
    enabled: Boolean,
    content: @Composable () -> Unit,
) {
    // The new value is ANDed with the enclosing one, so an inner enabled = true under an outer
    // false still yields false.
    CompositionLocalProvider(
        LocalCommonGlassEnabled provides (enabled && LocalCommonGlassEnabled.current),
        content = content,
    )
}

internal fun opaqueGlassContainer(
    container: Color,
    surface: Color,
): Color {
    // Forcing the surface opaque means the composite below carries no transparency from the
    // surface.
    val opaqueSurface = surface.copy(alpha = 1f)
    // An unspecified container falls back to the plain opaque surface.
    if (container == Color.Unspecified) return opaqueSurface
    // For example, a container at 50% alpha over an opaque surface becomes an even mix of the two
    // at alpha 1.
    return container.compositeOver(opaqueSurface).copy(alpha = 1f)
}

// Lowest tint alpha that keeps 4.5:1 contrast for the foreground over both a light and a dark backdrop.
internal fun glassTintAlpha091(
    tint: Color,
    surface: Color,
    foreground: Color,
): Float {
    // A missing or translucent foreground cannot be checked, so the fill stays fully opaque.
    if (foreground == Color.Unspecified || foreground.alpha < 1f) return 1f
    val lightBackdrop = surface.copy(alpha = .28f).compositeOver(Color.White)
    val darkBackdrop = surface.copy(alpha = .28f).compositeOver(Color.Black)
    // Candidates are tried from lowest to highest and the first that passes both backdrops wins.
    // For example, 0.60 failing on dark but 0.72 passing both returns 0.72; if none passes, the
    // result is 1.
    return listOf(.60f, .72f, .84f, .92f, .96f).firstOrNull { alpha ->
        val compositedTint = tint.copy(alpha = alpha)
        foreground.contrastRatio(compositedTint.compositeOver(lightBackdrop)) >= 4.5 &&
            foreground.contrastRatio(compositedTint.compositeOver(darkBackdrop)) >= 4.5
    } ?: 1f
}

@Composable
fun Modifier.commonGlassSurface(
    shape: Shape,
    container: Color,
    foreground: Color = MaterialTheme.colorScheme.onSurface,
    drawEdges: Boolean = true,
): Modifier {
    val surface = MaterialTheme.colorScheme.surface
    val containerColor = opaqueGlassContainer(container, surface)
    val tintAlpha = glassTintAlpha091(containerColor, surface, foreground)
    val backdrop = currentWindowGlassBackdrop093()
    val accessibility = rememberGlassAccessibility089()
    // The rim is built inside the provider so it sees the current window backdrop.
    var rim: Modifier = this
    CompositionLocalProvider(LocalGlassBackdrop088 provides backdrop) {
        rim = this@commonGlassSurface.glassRim088(shape, accessibility, drawEdges)
    }
    // The lambda is rebuilt only when one of these keys changes. SDK level and layer size are read
    // inside it, so availability is re-checked on every draw.
    val draw = remember(backdrop, accessibility, containerColor, tintAlpha) {
        { drawScope: ContentDrawScope ->
            val hasBackdrop = backdrop != null && glassBackdropAvailable089(
                Build.VERSION.SDK_INT,
                backdrop.layer.size.width,
                backdrop.layer.size.height,
                accessibility,
            )
            // The fill is drawn before the content so it sits underneath. It uses tintAlpha only
            // when a backdrop exists and glassBackdropAvailable089 accepts it, otherwise alpha 1.
            drawScope.drawRect(color = containerColor.copy(alpha = if (hasBackdrop) tintAlpha else 1f))
            drawScope.drawContent()
        }
    }
    // The fill is appended after the rim chain, so it draws inside whatever the rim modifier set
    // up.
    return rim.drawWithContent(draw)
}
