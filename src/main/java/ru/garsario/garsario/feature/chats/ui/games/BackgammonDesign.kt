package ru.garsario.garsario.feature.chats.ui.games

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

import ru.garsario.garsario.R

/**
 * Visual variants of the backgammon board. Each setup is a complete colour +
 * texture kit.
 */
enum class BackgammonDesign(
    val label: String,
    @DrawableRes val texture: Int,
    val frame: Color,
    val labelInk: Color,
    val lightPointLift: Color,
    val seam: Color,
    /** Per-design light trim over the shared board render; designs that need
     * no trim stay at 1f. */
    val brightness: Float = 1f,
) {
    /**
     * Uses the same walnut texture as BrownOak. The 2f brightness is what makes it read as light
     * oak. Colours follow constructor order: frame, labelInk, lightPointLift, seam.
     */
    LightOak("Светлый дуб", R.drawable.game_smoked_walnut,
        Color(0xFF97673C), Color(0xFF24150D), Color(0xFF2E2010), Color(0xFF845635),
        brightness = 2f),
    /**
     * Stays at the default 1f brightness. Only its colours and brightness set it apart from
     * LightOak.
     */
    BrownOak("Коричневый дуб", R.drawable.game_smoked_walnut,
        Color(0xFF9F7147), Color(0xFFFFE7C3), Color(0xFF18100A), Color(0xFF382018)),
    Malachite("Малахит", R.drawable.backgammon_malachite,
        Color(0xFF9BC6AA), Color(0xFFF0FFF4), Color(0xFF06261E), Color(0xFF194B40)),
    Ash("Серебристый ясень", R.drawable.backgammon_smoke,
        Color(0xFF64758A), Color(0xFF192630), Color(0xFF282828), Color(0xFF4C5961))
}
