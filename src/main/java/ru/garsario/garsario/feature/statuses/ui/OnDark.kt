package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.ui.graphics.Color

/**
 * Цвета текста/иконок на тёмном фоне — фиксированно светлые, не зависят от светлой/тёмной темы.
 */
internal object OnDark {
    val text = Color.White
    /**
     * Secondary and faint are the same white with different alpha.
     */
    val secondary = Color.White.copy(alpha = 0.7f)
    val icon = Color.White
    val faint = Color.White.copy(alpha = 0.54f)
    val recordRed = Color(0xFFF44336)
    val likeRed = Color(0xFFFF4D6D)
}
