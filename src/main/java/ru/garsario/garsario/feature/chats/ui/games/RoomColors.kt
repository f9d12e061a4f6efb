/*
 * Groups five Compose colors, named floor, light, panel, accent and text, into one value.
 */
package ru.garsario.garsario.feature.chats.ui.games

import androidx.compose.ui.graphics.Color

internal data class RoomColors(
    val floor: Color,
    val light: Color,
    val panel: Color,
    val accent: Color,
    val text: Color,
)
