package ru.garsario.garsario.feature.chats.data.db

/** Сводка «мои исходящие» по чату. */
data class ChatMineRow(val chatId: String, val mine: Int, val lastMineAt: Long?)
