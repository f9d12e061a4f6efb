package ru.garsario.garsario.feature.chats.ui.chat

/**
 * Вариант срока закрепа: длительность в часах и `label` — то, что
 * отображаем в UI.
 */
data class PinDuration(val hours: Int, val label: String)
