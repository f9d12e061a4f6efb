/*
 * Fixed ARGB colours for the call screen; background also fills the window while no call is shown.
 */
package ru.garsario.garsario.feature.calls.incoming

import androidx.compose.ui.graphics.Color

/**
 * Цвета экрана входящего звонка.
 */
object IncomingCallColors {
    val background = Color(0xFF15131C)
    val avatarBackground = Color(0xFF9F8FD6)
    val decline = Color(0xFFF44336)
    val accept = Color(0xFF34C759)
}
