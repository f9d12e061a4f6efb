package ru.garsario.garsario.feature.chats.ui.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val refreshLabel: @Composable (RowScope.() -> Unit) = {
  Text("Обновить")
}
private val joinLabel: @Composable (RowScope.() -> Unit) = {
  Text("Присоединиться")
}
private val leaveLobbyLabel: @Composable (RowScope.() -> Unit) = {
  Text("Покинуть лобби")
}
private val surrenderLabel: @Composable (RowScope.() -> Unit) = {
  Text("Сдаться")
}
private val continueGameLabel: @Composable (RowScope.() -> Unit) = {
  Text("Продолжить игру")
}
/**
 * Same text as surrenderLabel, but kept as its own value so either wording can change without
 * touching the other.
 */
private val surrenderConfirmLabel: @Composable (RowScope.() -> Unit) = {
  Text("Сдаться")
}
/**
 * Takes no RowScope receiver, unlike the button labels above, so it fits a plain composable slot.
 */
private val surrenderDialogTitle: @Composable (() -> Unit) = {
  Text("Сдаться?")
}
private val surrenderDialogText: @Composable (() -> Unit) = {
  Text("Вы покинете текущую партию.")
}
private val inviteChatPlayersLabel: @Composable (RowScope.() -> Unit) = {
  Text("Позвать игроков в чате")
}
private val playOnOneDeviceLabel: @Composable (RowScope.() -> Unit) = {
  Text("Играть на одном телефоне")
}
