package ru.garsario.garsario.feature.chats.ui.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Kept as a top-level value, so every use shares one lambda instance instead of building a new
 * one.
 */
private val boardLabel: @Composable (RowScope.() -> Unit) = {
  Text("Доска")
}
private val rollDiceLabel: @Composable (RowScope.() -> Unit) = {
  Text("Бросить кости")
}
private val bearOffLabel: @Composable (RowScope.() -> Unit) = {
  Text("Снять шашку")
}
