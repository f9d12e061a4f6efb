package ru.garsario.garsario.core.theme

import androidx.compose.ui.graphics.Color

/**
 * Параметры фона чата: цвета по семейству темы и движение от наклона устройства.
 */
object ChatWallpapers {
    const val DefaultStrength = 60
    val families = listOf(
        "lavender", "mint", "peach", "alania", "emerald", "sky", "graphite", "turquoise", "sunset",
    )
    /**
     * Rows follow the order of families and are indexed by it in both lists, as (top, bottom,
     * ink). All three lists must keep the same length and order.
     */
    private val light = listOf(
        Triple(0xFFF7F1FF, 0xFFECE3F9, 0xFF9374BD), Triple(0xFFF2FAF5, 0xFFE3F0E8, 0xFF659584), Triple(0xFFFFF5EF, 0xFFF7E5DA, 0xFFB98770),
        Triple(0xFFFBF5EF, 0xFFF0E5DE, 0xFFA27678), Triple(0xFFF3F8EF, 0xFFE1EDDF, 0xFF719479), Triple(0xFFF0F7FF, 0xFFE0ECFA, 0xFF739BC4),
        Triple(0xFFF5F5F5, 0xFFE6E8EA, 0xFF858D94), Triple(0xFFF0FAFA, 0xFFDDEFF0, 0xFF6AA1A5), Triple(0xFFFFF3E8, 0xFFF4DECF, 0xFFBF8E77),
    )
    private val dark = listOf(
        Triple(0xFF211B34, 0xFF302442, 0xFFB39CCD), Triple(0xFF122A22, 0xFF1C372D, 0xFF91B5A5), Triple(0xFF2C201D, 0xFF402D27, 0xFFC5A18C),
        Triple(0xFF2C171D, 0xFF40242B, 0xFFC4949E), Triple(0xFF102A24, 0xFF173D31, 0xFF85B29C), Triple(0xFF122237, 0xFF1D3550, 0xFF94B1D0),
        Triple(0xFF202326, 0xFF303438, 0xFFA8AFB5), Triple(0xFF0E2830, 0xFF19404A, 0xFF85B5BA), Triple(0xFF281D30, 0xFF422B39, 0xFFD1A493),
    )

    /** Амплитуда сдвига в dp для силы 0..100. */
    fun amplitudeDp(strength: Int): Float = strength.coerceIn(0, 100) * 24f / 100f

    /** Коэффициент увеличения полотна, чтобы сдвиг на амплитуду не обнажал края. */
    fun overscan(shortSidePx: Float, amplitudePx: Float): Float =
        1f + 2f * (amplitudePx + 2f) / shortSidePx.coerceAtLeast(1f)

    /**
     * Для известных семейств берёт заготовленные цвета; для остальных
     * строит фон из цветов палитры.
     */
    fun style(palette: AppPalette): ChatWallpaperStyle {
        val index = families.indexOf(palette.family)
        if (index < 0) {
            // An unknown family blends primary into the bottom colour, 10% in dark and 6% in
            // light.
            val accent = if (palette.isDark) 0.10f else 0.06f
            return ChatWallpaperStyle(
                top = palette.background,
                bottom = androidx.compose.ui.graphics.lerp(palette.background, palette.primary, accent),
                ink = palette.textSecondary,
            )
        }
        val row = (if (palette.isDark) dark else light)[index]
        return ChatWallpaperStyle(Color(row.first), Color(row.second), Color(row.third))
    }

    /** Амортизированный low-pass фильтр наклона. */
    fun smoothTilt(previous: Float, relativeGravity: Float): Float =
        (previous + ((relativeGravity / 4f).coerceIn(-1f, 1f) - previous) * 0.12f).coerceIn(-1f, 1f)

    /** Движение разрешено, если его поддерживает режим, оно включено, системные анимации активны и экран открыт. */
    fun motionAllowed(
        mode: ChatWallpaperMode,
        enabled: Boolean,
        systemAnimations: Boolean,
        resumed: Boolean,
    ): Boolean = mode.supportsMotion && enabled && systemAnimations && resumed
}
