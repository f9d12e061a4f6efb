/*
 * Supplies the app's Compose theme. XionTheme publishes an AppPalette through a composition local,
 * wraps content in motion and glass providers, and gives MaterialTheme a ColorScheme built from
 * the palette. toColorScheme maps palette roles onto Material roles. It passes the brand colours
 * through accessibleTone so they read against the surface, and it picks every content colour with
 * readableOn. Both helpers rest on contrastRatio, and accessibleTone moves a colour's lightness by
 * converting through toHsl and fromHsl.
 */
package ru.garsario.garsario.core.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import ru.garsario.garsario.ui.GlassAccessibilityProvider091
import ru.garsario.garsario.ui.motion.AppGlassRoot091
import ru.garsario.garsario.ui.motion.UiMotionProvider

/**
 * A composable outside XionTheme reads the light default palette. Because the local is static,
 * providing a different palette recomposes the whole subtree below it.
 */
val LocalAppPalette = staticCompositionLocalOf { AppPalette.lightDefault }

/** The name feature code imports. */
@get:JvmName("localAppPalette")
val localAppPalette get() = LocalAppPalette

@Composable
fun XionTheme(
    palette: AppPalette,
    content: @Composable () -> Unit
) {
    // The palette is provided outermost, so the motion provider, MaterialTheme, the glass layers
    // and content can all read LocalAppPalette.
    CompositionLocalProvider(LocalAppPalette provides palette) {
        UiMotionProvider {
            MaterialTheme(
                colorScheme = palette.toColorScheme(),
                content = {
                    GlassAccessibilityProvider091 {
                        AppGlassRoot091(
                            palette = palette,
                            content = content
                        )
                    }
                }
            )
        }
    }
}

fun AppPalette.toColorScheme(): ColorScheme {
    // Each brand colour is darkened or lightened until it reaches 4.5:1 against surface. The
    // untouched original is kept as the matching container colour.
    val primaryReadableOnSurface = accessibleTone(primary, background = surface)
    val secondaryReadableOnSurface = accessibleTone(secondary, background = surface)
    val accentReadableOnSurface = accessibleTone(accent, background = surface)
    val dangerReadableOnSurface = accessibleTone(danger, background = surface)
    // The error container is a danger tint over surface, 45% in dark themes and 30% in light ones.
    val readableError = lerp(
        surface,
        danger,
        fraction = if (isDark) 0.45f else 0.30f
    )
    val readableSurfaceVariant = lerp(
        surface,
        primary,
        fraction = if (isDark) 0.16f else 0.10f
    )
    // Blending the translucent secondary text over surface gives an opaque outline colour.
    val readableOutlineVariant = textSecondary.copy(alpha = 0.35f).compositeOver(surface)

    // The base scheme supplies every role that the copy below does not override.
    val base = if (isDark) {
        darkColorScheme()
    } else {
        lightColorScheme()
    }

    // Each on* role prefers textPrimary, or textSecondary for surfaceVariant, and falls back
    // through readableOn when that text would be too faint.
    return base.copy(
        primary = primaryReadableOnSurface,
        onPrimary = readableOn(primaryReadableOnSurface, textPrimary),
        primaryContainer = primary,
        onPrimaryContainer = readableOn(primary, textPrimary),

        inversePrimary = primary,

        secondary = secondaryReadableOnSurface,
        onSecondary = readableOn(secondaryReadableOnSurface, textPrimary),
        secondaryContainer = secondary,
        onSecondaryContainer = readableOn(secondary, textPrimary),

        tertiary = accentReadableOnSurface,
        onTertiary = readableOn(accentReadableOnSurface, textPrimary),
        tertiaryContainer = accent,
        onTertiaryContainer = readableOn(accent, textPrimary),

        background = background,
        onBackground = textPrimary,

        surface = surface,
        onSurface = textPrimary,
        surfaceVariant = readableSurfaceVariant,
        onSurfaceVariant = readableOn(readableSurfaceVariant, textSecondary),
        surfaceTint = primaryReadableOnSurface,

        error = dangerReadableOnSurface,
        onError = readableOn(dangerReadableOnSurface, textPrimary),
        errorContainer = readableError,
        onErrorContainer = readableOn(readableError, textPrimary),

        outline = textSecondary,
        outlineVariant = readableOutlineVariant,

        surfaceContainerHigh = if (isDark) card else background,
        surfaceContainer = if (isDark) surface else lerp(background, surface, 0.5f),

        surfaceContainerLowest = if (isDark) background else surface,
        surfaceContainerLow = if (isDark) {
            lerp(background, surface, 0.5f)
        } else {
            card
        },
        surfaceContainerHighest = lerp(
            if (isDark) card else background,
            primary,
            fraction = 0.08f
        )
    )
}

/**
 * Returns [color] unchanged if it already reaches [minRatio] against [background];
 * otherwise bisects the lightness (towards black on light backgrounds, towards white
 * on dark ones) for the tone closest to the original that still passes.
 */
fun accessibleTone(
    color: Color,
    background: Color,
    minRatio: Double = 4.5
): Color {
    if (contrastRatio(color, background) >= minRatio) return color

    val hsl = toHsl(color)
    // This luminance threshold decides whether the search darkens the colour, on light
    // backgrounds, or lightens it, on dark ones.
    val backgroundIsLight = background.luminance() > 0.5f

    // The search interval runs from the extreme to the original lightness. best starts at pure
    // black or white and is returned if no candidate passes.
    var min = if (backgroundIsLight) 0f else hsl[2]
    var max = if (backgroundIsLight) hsl[2] else 1f
    var best = if (backgroundIsLight) Color.Black else Color.White

    // The search makes 24 halvings, which shrink the interval below 2^-24, about 6e-8. A passing
    // candidate moves the bound toward the original lightness, so best ends as the passing tone
    // nearest the original.
    repeat(24) {
        val current = (min + max) / 2f
        val candidate = fromHsl(
            h = hsl[0],
            s = hsl[1],
            l = current
        )

        if (contrastRatio(candidate, background) >= minRatio) {
            best = candidate
            if (backgroundIsLight) {
                min = current
            } else {
                max = current
            }
        } else if (backgroundIsLight) {
            max = current
        } else {
            min = current
        }
    }

    // fromHsl builds opaque colours, so the caller's alpha is restored here.
    return best.copy(alpha = color.alpha)
}

/**
 * Returns hue in degrees [0, 360), then saturation and lightness in [0, 1], computed from the
 * colour's stored red, green and blue components.
 */
fun toHsl(c: Color): FloatArray {
    val red = c.red
    val green = c.green
    val blue = c.blue

    val max = maxOf(red, green, blue)
    val min = minOf(red, green, blue)

    val lightness = (max + min) / 2f

    // A grey has no hue or saturation. For example (0.5, 0.5, 0.5) gives [0, 0, 0.5].
    if (max == min) {
        return floatArrayOf(0f, 0f, lightness)
    }

    val delta = max - min
    val saturation = delta / if (lightness > 0.5f) {
        2f - max - min
    } else {
        max + min
    }

    // When two channels tie for max, red is checked first. For example pure red (1, 0, 0) gives
    // hue 0. Adding 6 when green < blue keeps magenta hues in the 300 to 360 range instead of
    // going negative.
    val hue = when (max) {
        red -> ((green - blue) / delta + if (green < blue) 6f else 0f)
        green -> ((blue - red) / delta + 2f)
        else -> ((red - green) / delta + 4f)
    } * 60f

    return floatArrayOf(hue, saturation, lightness)
}

fun fromHsl(
    h: Float,
    s: Float,
    l: Float
): Color {
    if (s == 0f) {
        return Color(l, l, l)
    }

    // q and p are the highest and lowest channel values the target lightness and saturation allow.
    val q = if (l < 0.5f) {
        l * (1f + s)
    } else {
        l + s - l * s
    }
    val p = 2f * l - q
    val hk = h / 360f

    // One wrap is enough because hk plus or minus 1/3 stays within [-1/3, 4/3].
    fun hueToRgb(t: Float): Float {
        var t = t
        if (t < 0f) t += 1f
        if (t > 1f) t -= 1f

        return when {
            t < 1f / 6f -> p + (q - p) * 6f * t
            t < 1f / 2f -> q
            t < 2f / 3f -> p + (q - p) * (2f / 3f - t) * 6f
            else -> p
        }
    }

    // The red, green and blue channels sample the hue circle a third apart. The result is always
    // opaque.
    return Color(
        red = hueToRgb(hk + 1f / 3f).coerceIn(0f, 1f),
        green = hueToRgb(hk).coerceIn(0f, 1f),
        blue = hueToRgb(hk - 1f / 3f).coerceIn(0f, 1f)
    )
}

/**
 * Uses the WCAG ratio over relative luminance, which ranges from 1 to 21. For example white on
 * black gives 1.05 / 0.05 = 21. Argument order does not matter.
 */
fun contrastRatio(
    a: Color,
    b: Color
): Double {
    val firstLuminance = a.luminance().toDouble()
    val secondLuminance = b.luminance().toDouble()

    val bright = maxOf(firstLuminance, secondLuminance)
    val dark = minOf(firstLuminance, secondLuminance)

    return (bright + 0.05) / (dark + 0.05)
}

/**
 * Picks a content color for [bg]: [preferred] if it is readable, else the better of a
 * dark ink and white, else [preferred] blended step by step towards black or white.
 */
fun readableOn(
    bg: Color,
    preferred: Color,
    minRatio: Double = 4.5
): Color {
    // A translucent background is judged as if drawn over white.
    val effectiveBackground = if (bg.alpha < 1f) {
        bg.compositeOver(Color.White)
    } else {
        bg
    }

    if (contrastRatio(preferred, effectiveBackground) >= minRatio) {
        return preferred
    }

    val dark = Color(0xFF1D1A26)
    val light = Color(0xFFFFFFFF)
    // On a tie the dark ink wins.
    val best = if (
        contrastRatio(dark, effectiveBackground) >=
        contrastRatio(light, effectiveBackground)
    ) {
        dark
    } else {
        light
    }

    if (contrastRatio(best, effectiveBackground) >= minRatio) {
        return best
    }

    // The last resort blends preferred toward black or white in steps of 0.1. It stops at the
    // first blend that passes, and it can still return a colour under minRatio.
    var result = preferred
    var attempt = 0f
    while (attempt < 1f && contrastRatio(result, effectiveBackground) < minRatio) {
        attempt += 0.1f
        val blendTarget = if (best == dark) {
            Color.Black
        } else {
            Color.White
        }
        result = lerp(preferred, blendTarget, attempt)
    }

    return result
}

// The same helpers in the receiver form callers use: the receiver is the colour measured or the
// background a content colour is picked for.
@JvmName("toHslOf")
fun Color.toHsl(): FloatArray = toHsl(this)

/**
 * Each extension needs its own JvmName because its JVM parameters match those of the top-level
 * function it forwards to.
 */
@JvmName("contrastRatioTo")
fun Color.contrastRatio(other: Color): Double = contrastRatio(this, other)

@JvmName("accessibleToneOn")
fun Color.accessibleTone(background: Color, minRatio: Double = 4.5): Color = accessibleTone(this, background, minRatio)

/**
 * The receiver here is the background, while in accessibleToneOn the receiver is the colour being
 * adjusted.
 */
@JvmName("readableOnBackground")
fun Color.readableOn(preferred: Color, minRatio: Double = 4.5): Color = readableOn(this, preferred, minRatio)
