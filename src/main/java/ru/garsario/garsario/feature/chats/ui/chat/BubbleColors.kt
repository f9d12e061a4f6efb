/*
 * Colours for one's own and other people's message bubbles; when not passed, otherRead falls back
 * to read and mineTick falls back to mineMeta.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.graphics.Color

data class BubbleColors(
    val mineBackground: Color,
    val mineText: Color,
    val mineMeta: Color,
    val mineAccent: Color,
    val read: Color,
    val failed: Color,
    val otherBackground: Color,
    val otherText: Color,
    val otherMeta: Color,
    val otherBorder: Color,
    val otherAccent: Color,
    val otherRead: Color = read,
    /// Цвет непрочитанной галочки на моём сообщении; по умолчанию — mineMeta.
    val mineTick: Color = mineMeta,
)
