package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.ui.unit.IntRect
import ru.garsario.garsario.feature.statuses.data.StatusItem

/** Коллбеки действий со статусом и меню. */
class StatusActions(
    val onViewed: (StatusItem) -> Unit,
    val onLike: (StatusItem) -> Unit,
    val onComments: (StatusItem) -> Unit,
    val onToggleMute: () -> Unit,
    val onMenu: (StatusItem) -> Unit,
    /** Получает экранный прямоугольник кнопки меню. */
    val onMenuBounds: (IntRect) -> Unit = {},
)
