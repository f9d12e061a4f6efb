/*
 * Maps a gender string to fixed ARGB colours for family tree nodes: only the exact strings "male"
 * and "female" get their own tones, and any other value falls to a shared neutral shade.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.ui.graphics.Color

/**
 * Цвета узла семейного дерева по полу.
 */
object KinColors {
    /**
     * Matching is exact and case-sensitive, so "Male" gets the neutral fill.
     */
    fun fill(gender: String): Color =
        when (gender) { "male" -> Color(0xFFDCE9F5); "female" -> Color(0xFFF5DDE9); else -> Color(0xFFEDE7DB) }
    fun border(gender: String): Color =
        when (gender) { "male" -> Color(0xFF2F6EA0); "female" -> Color(0xFFB25089); else -> Color(0xFF9A8A6F) }
    // Цвет имени: отдельный тон для женщин, общий для остальных.
    fun name(gender: String): Color = if (gender == "female") Color(0xFF3A1826) else Color(0xFF17283A)
    /**
     * Same as border for male and female, but a different neutral tone for other values.
     */
    fun tint(gender: String): Color =
        when (gender) { "male" -> Color(0xFF2F6EA0); "female" -> Color(0xFFB25089); else -> Color(0xFF8A7A5F) }

    val account: Color = Color(0xFF2E9E4F)

    val branch: Color = Color(0xFF3A2F26)
}
