package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import ru.garsario.garsario.core.theme.AppPalette
import ru.garsario.garsario.core.theme.accessibleTone

/** Chat colours taken from the theme and the palette, each brought to a readable contrast. */
object ChatColors {
    /** Background of the day pill over the wallpaper. */
    fun dayBackground(scheme: ColorScheme): Color = scheme.surfaceContainerHigh

    /** [color], or the nearest tone of it that reaches [minRatio] against [containerColor]. */
    fun toneWithContrast(color: Color, containerColor: Color, minRatio: Double = 4.5): Color =
        accessibleTone(color, containerColor, minRatio)

    /** Delivered tick: the palette's tick colour, else [supportRole], at 3:1 against [background]. */
    fun tick(palette: AppPalette, background: Color, supportRole: Color): Color =
        toneWithContrast(palette.tick ?: supportRole, background, TICK_RATIO)

    /** Read tick: the palette's read colour, else its accent, at 3:1 against [background]. */
    fun tickRead(palette: AppPalette, background: Color, isDark: Boolean): Color =
        toneWithContrast(palette.tickRead ?: if (isDark) palette.accent else palette.primary, background, TICK_RATIO)

    private const val TICK_RATIO = 3.0
}
