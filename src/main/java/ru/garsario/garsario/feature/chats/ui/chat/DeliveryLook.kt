package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Иконка статуса доставки, её цвет и подпись. */
internal data class DeliveryLook(val icon: ImageVector, val color: Color, val word: String)
