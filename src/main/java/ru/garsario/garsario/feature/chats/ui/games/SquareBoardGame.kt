package ru.garsario.garsario.feature.chats.ui.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val stepBackLabel: @Composable (RowScope.() -> Unit) = {
  Text("На шаг назад")
}
private val cancelLabel: @Composable (RowScope.() -> Unit) = {
  Text("Отмена")
}
/**
 * Takes no RowScope receiver, so it matches a plain composable slot rather than a button's
 * content.
 */
private val promotionDialogTitle: @Composable (() -> Unit) = {
  Text("Превращение пешки")
}
