package ru.garsario.garsario.feature.chats.ui.chat

internal data class DayTally(val total: Int, val picked: Int)
