/*
 * Hilt provides one AppDatabase for the whole app. The database is stored in the file xion.db and
 * opened through EpochCommitOpenHelper084, which is built from the token storage and a reader of
 * the current chat visibility epoch. Room applies CHAT_DB_MIGRATIONS to older files. The DAO
 * providers are unscoped, but each returns the instance the single database holds.
 */
package ru.garsario.garsario.core.storage.db

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.feature.chats.data.ChatVisibilityEpoch076
import ru.garsario.garsario.feature.chats.data.db.CHAT_DB_MIGRATIONS
import ru.garsario.garsario.feature.chats.data.db.ChatsDao
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

// Hilt-модуль локальной БД.
@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    /**
     * Kept as a singleton, so the database and any later use of this factory share one instance.
     */
    @Provides @Singleton
    fun provideEpochCommitOpenHelper084(
        tokens: TokenStorage,
        visibility: ChatVisibilityEpoch076,
    ): EpochCommitOpenHelper084 =
        // Текущая эпоха видимости передаётся как функция и читается по требованию.
        EpochCommitOpenHelper084(tokens = tokens, visibilityRevision = visibility::current)

    /**
     * Room opens the file through commitFactory instead of its default helper. The migrations must
     * cover every path from older versions to version 3, or Room cannot open older files.
     */
    @Provides @Singleton
    fun provideDatabase(
        @ApplicationContext context: Context,
        commitFactory: EpochCommitOpenHelper084,
    ): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "xion.db")
            .openHelperFactory(commitFactory)
            .addMigrations(*CHAT_DB_MIGRATIONS)
            .build()

    /**
     * Unscoped, but db.chats() returns the database's single lazily built DAO.
     */
    @Provides fun provideChatsDao(db: AppDatabase): ChatsDao = db.chats()

    @Provides fun provideMessagesDao(db: AppDatabase): MessagesDao = db.messages()
}
