package ru.garsario.garsario.core.theme

import androidx.compose.ui.graphics.Color

/** Согласованные акцент-цвета для плашки непрочитанных / закрепа / аватара чата. */
data class ChatAccents(
    val unread: Color,
    val onUnread: Color,
    val pinned: Color,
    val avatar: Color,
    val onAvatar: Color,
)
