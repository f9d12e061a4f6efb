package ru.garsario.garsario.feature.chats.data.db

import androidx.room.Entity

/**
 * Which chats are pinned to the chat favorites bar.
 * Order = rowid insertion order (see [ChatsDao.observeFavorites]).
 */
@Entity(
    tableName = "favorite_chats",
    primaryKeys = ["chatId"],
)
/**
 * The primary key keeps each chat in the bar at most once.
 */
data class FavoriteChatRow(
    val chatId: String,
)
