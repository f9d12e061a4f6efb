package ru.garsario.garsario.feature.share

/** Per-chat count of the user's own messages + their latest. */
data class MyChatActivity(
    val chatId: String,
    val mine: Int,
    val lastMineAt: Long?,
)
