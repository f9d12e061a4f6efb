package ru.garsario.garsario.core.theme

import androidx.compose.ui.graphics.Color

/** Цвета фона чата. */
data class ChatWallpaperStyle(val top: Color, val bottom: Color, val ink: Color)
