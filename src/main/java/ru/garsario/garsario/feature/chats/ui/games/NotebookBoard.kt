package ru.garsario.garsario.feature.chats.ui.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val jumpToLastMoveLabel: @Composable (RowScope.() -> Unit) = {
  Text("К последнему ходу")
}
private val undoLastMoveLabel: @Composable (RowScope.() -> Unit) = {
  Text("Отменить последний ход")
}
/**
 * Decline and accept stay separate values, so each slot gets its own fixed content lambda.
 */
private val declineLabel: @Composable (RowScope.() -> Unit) = {
  Text("Отклонить")
}
private val acceptLabel: @Composable (RowScope.() -> Unit) = {
  Text("Принять")
}
