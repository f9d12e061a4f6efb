package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Кнопка под строкой свайпа. [allowFullSwipe] = разрешить полный свайп для этой кнопки.
 * [displayLabel] — показываемая подпись, по умолчанию совпадает с [label].
 */
data class SwipeButton(
    val label: String,
    val icon: ImageVector,
    val color: Color,
    val allowFullSwipe: Boolean = true,
    val displayLabel: String = label,
    val onClick: () -> Unit,
)
