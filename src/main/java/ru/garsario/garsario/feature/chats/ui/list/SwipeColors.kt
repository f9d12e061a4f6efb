/*
 * Shared color constants for swipe action buttons, held as single instances.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.ui.graphics.Color

/** Цвета кнопок свайпа. */
object SwipeColors {
    val Green = Color(0xFF1F8352)
    val Gray = Color(0xFF6E6E73)
}
