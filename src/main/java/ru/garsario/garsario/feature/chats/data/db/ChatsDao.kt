package ru.garsario.garsario.feature.chats.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatsDao {
    /**
     * Unarchived chats come first, then pinned ones, then the most recent activity within each
     * group.
     */
    @Query("SELECT * FROM chats ORDER BY archived ASC, pinned DESC, lastAt DESC")
    fun observeAll(): Flow<List<ChatRow>>

    @Query("SELECT * FROM chats WHERE id = :id")
    fun observe(id: String): Flow<ChatRow?>

    @Query("SELECT * FROM chats")
    suspend fun all(): List<ChatRow>

    @Query("SELECT * FROM chats WHERE id = :id")
    suspend fun get(id: String): ChatRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rows: List<ChatRow>)

    @Transaction
    suspend fun replaceAll(rows: List<ChatRow>) {
        // Runs as one transaction, so observers never see the table empty between the two steps;
        // chats missing from rows are removed.
        clear()
        insertAll(rows)
    }

    @Query("DELETE FROM chats WHERE id = :id")
    suspend fun delete(id: String)

    @Query("DELETE FROM chats")
    suspend fun clear()

    /** Appends to the favorites bar (order = insertion). */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun addFavorites(rows: List<FavoriteChatRow>)

    @Query("DELETE FROM favorite_chats WHERE chatId IN (:ids)")
    suspend fun removeFavorites(ids: List<String>)

    @Query("DELETE FROM favorite_chats")
    suspend fun clearFavorites()

    /**
     * Re-adding a chat already in the bar is ignored, so it keeps its place; removing and adding
     * it again moves it to the end.
     */
    @Query("SELECT chatId FROM favorite_chats ORDER BY rowid ASC")
    fun observeFavorites(): Flow<List<String>>

    /**
     * Several chats may share a peer; without ORDER BY, which title LIMIT 1 returns is
     * unspecified.
     */
    @Query("SELECT title FROM chats WHERE peerId = :senderId LIMIT 1")
    suspend fun senderName(senderId: String): String?

    @Query("UPDATE chats SET unread = :unread WHERE id = :id")
    suspend fun setUnread(id: String, unread: Int)

    /** Flips the sticky "marked unread" flag without touching
     *  the real unread count. */
    @Query("UPDATE chats SET markedUnread = :marked WHERE id = :id")
    suspend fun setMarkedUnread(id: String, marked: Boolean)

    @Query("UPDATE chats SET archived = :archived WHERE id = :id")
    suspend fun setArchived(id: String, archived: Boolean)

    @Query("UPDATE chats SET pinned = :pinned WHERE id = :id")
    suspend fun setPinned(id: String, pinned: Boolean)

    @Query("UPDATE chats SET muted = :muted WHERE id = :id")
    suspend fun setMuted(id: String, muted: Boolean)

    /**
     * Keyed by peer, so every chat with that peer changes together.
     */
    @Query("UPDATE chats SET peerBlocked = :blocked WHERE peerId = :peerId")
    suspend fun setPeerBlocked(peerId: String, blocked: Boolean)

    // New-chat markers of the given account, marked at or after sinceMs.
    @Query(
        "SELECT m.chat_id AS chatId, m.marked_at AS lastMineAt " +
            "FROM new_chat_activity m JOIN chats c ON c.id = m.chat_id " +
            "WHERE m.account_id = :ownerId AND m.marked_at >= :sinceMs " +
            "AND (c.muted = 0 OR c.pinned = 1 OR c.peerBlocked = 1 OR c.unread > 0)",
    )
    /**
     * The join drops markers whose chat is no longer stored; a muted chat counts only when pinned,
     * blocked or unread.
     */
    fun observeNewChatActivity093(
        ownerId: String,
        sinceMs: Long,
    ): Flow<List<ChatMineRow>>

    /** Drops the new-chat marker of a chat once it has been read;
     *  `at` is not used by the query. */
    @Query("DELETE FROM new_chat_activity WHERE chat_id = :id")
    suspend fun markCleared(
        id: String,
        @Suppress("UNUSED_PARAMETER") at: Long,
    )

    /** Synchronous wipe of the chats table on logout. */
    @Query("DELETE FROM chats")
    fun clearForCapturedLogout()

    /** Synchronous wipe of the favorites bar on logout. */
    @Query("DELETE FROM favorite_chats")
    fun clearFavoritesForCapturedLogout()
}
