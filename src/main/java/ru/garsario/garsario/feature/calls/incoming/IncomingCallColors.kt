package ru.garsario.garsario.feature.calls.incoming

import androidx.compose.ui.graphics.Color

/**
 * Цвета экрана входящего звонка.
 */
object IncomingCallColors {
    /**
     * ARGB values. The 0xFF alpha makes every colour fully opaque.
     */
    val Background = Color(0xFF15131C)
    val AvatarBackground = Color(0xFF9F8FD6)
    val Decline = Color(0xFFF44336)
    val Accept = Color(0xFF34C759)
}
