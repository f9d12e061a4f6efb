/*
 * Declares the Room database for three row types at schema version 3 and exposes a chats DAO and a
 * messages DAO. Room supplies the concrete subclass that creates tables and builds the DAOs.
 */
package ru.garsario.garsario.core.storage.db

import androidx.room.Database
import androidx.room.RoomDatabase
import ru.garsario.garsario.feature.chats.data.db.ChatRow
import ru.garsario.garsario.feature.chats.data.db.ChatsDao
import ru.garsario.garsario.feature.chats.data.db.FavoriteChatRow
import ru.garsario.garsario.feature.chats.data.db.MessageRow
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

// Database supertype; AppDatabase_Impl holds the schema and the DAO wiring.
@Database(entities = [ChatRow::class, MessageRow::class, FavoriteChatRow::class], version = 3)
abstract class AppDatabase : RoomDatabase() {
    abstract fun chats(): ChatsDao
    abstract fun messages(): MessagesDao
}
