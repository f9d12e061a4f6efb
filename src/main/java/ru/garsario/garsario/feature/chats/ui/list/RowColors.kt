package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.ui.graphics.Color

/** Цвета строки-диалога. */
data class RowColors(
    val accent: Color,
    val read: Color,
    val tick: Color,
    val alert: Color,
    val meta: Color,
    val selectedBg: Color,  // фон выделенной строки
)
