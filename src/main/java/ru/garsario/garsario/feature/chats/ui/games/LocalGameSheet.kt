package ru.garsario.garsario.feature.chats.ui.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches the content slot of Material 3 buttons.
 */
private val restartLabel: @Composable (RowScope.() -> Unit) = {
  Text("Начать заново")
}
private val retryLabel: @Composable (RowScope.() -> Unit) = {
  Text("Повторить")
}
