/*
 * Declares the Room queries over the messages table defined by MessageRow. Reads page one chat by
 * sortKey descending, either once or as a Flow, and writes are upserts by id or single-column
 * updates by id. Most cleanup and range queries count a row as a server row only when pending is 0
 * and its id does not start with opt-, so locally created rows survive them.
 */
package ru.garsario.garsario.feature.chats.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface MessagesDao {
    /** Последние `limit` сообщений чата по sortKey DESC. */
    @Query(
        "SELECT * FROM messages WHERE chatId = :chatId " +
            "ORDER BY sortKey DESC LIMIT :limit",
    )
    /**
     * Pending rows come first, because their keys are raised by PENDING_BASE. With limit 20 and 3
     * pending rows, the result holds those 3 plus the 17 newest server rows.
     */
    suspend fun newest(chatId: String, limit: Int): List<MessageRow>

    /** Реактивный вариант [newest]. */
    @Query(
        "SELECT * FROM messages WHERE chatId = :chatId " +
            "ORDER BY sortKey DESC LIMIT :limit",
    )
    /**
     * Room re-runs the query and emits a new list whenever the messages table changes, even when
     * the change is in another chat.
     */
    fun observeNewest(chatId: String, limit: Int): Flow<List<MessageRow>>

    /**
     * Counts pending and opt- rows too, because it filters on chatId only.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE chatId = :chatId")
    suspend fun count(chatId: String): Int

    /** Id серверных строк чата с createdAt в [fromMs, throughMs]. */
    @Query(
        "SELECT id FROM messages WHERE chatId = :chatId AND pending = 0 AND id NOT LIKE 'opt-%' " +
            "AND createdAt >= :fromMs AND createdAt <= :throughMs",
    )
    /**
     * Both bounds are inclusive and apply to createdAt, not sortKey, and the default upper bound
     * leaves the range open.
     */
    suspend fun serverIdsFrom(chatId: String, fromMs: Long, throughMs: Long = Long.MAX_VALUE): List<String>

    @Query("DELETE FROM messages WHERE id IN (:ids)")
    suspend fun deleteIds(ids: List<String>)

    @Query("SELECT * FROM messages WHERE chatId = :chatId AND pending = 1")
    suspend fun pending(chatId: String): List<MessageRow>

    @Query("SELECT * FROM messages WHERE id = :id")
    suspend fun get(id: String): MessageRow?

    @Query("SELECT DISTINCT chatId FROM messages WHERE pending = 1")
    suspend fun chatsWithPending(): List<String>

    @Query("SELECT DISTINCT chatId FROM messages WHERE senderId = :senderId")
    suspend fun chatsWithSender(senderId: String): List<String>

    /**
     * Inserts the row, or overwrites every column of the existing row with the same id.
     */
    @Upsert
    suspend fun upsert(row: MessageRow)

    @Upsert
    suspend fun upsertAll(rows: List<MessageRow>)

    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * An id that matches no row changes nothing, and status holds a SendStatus key.
     */
    @Query("UPDATE messages SET status = :status WHERE id = :id")
    suspend fun setStatus(id: String, status: String)

    @Query("UPDATE messages SET status = :status, text = :text WHERE id = :id")
    suspend fun setStatusAndText(id: String, status: String, text: String?)

    @Query("UPDATE messages SET uploadedJson = :json WHERE id = :id")
    suspend fun setUploaded(id: String, json: String?)

    @Query("UPDATE messages SET reactionsJson = :json WHERE id = :id")
    suspend fun setReactions(id: String, json: String?)

    /** Синхронная (не suspend) очистка всей таблицы. */
    @Query("DELETE FROM messages")
    fun clearForCapturedLogout()

    /** Удалить только серверные строки чата; pending и `opt-%` строки остаются. */
    @Query("DELETE FROM messages WHERE chatId = :chatId AND pending = 0 AND id NOT LIKE 'opt-%'")
    suspend fun deleteAllServer(chatId: String)

    /** Самая новая метка createdAt среди серверных строк чата; null — если их нет. */
    @Query("SELECT MAX(createdAt) FROM messages WHERE chatId = :chatId AND pending = 0 AND id NOT LIKE 'opt-%'")
    suspend fun newestServerAt(chatId: String): Long?

    /** Самая старая метка createdAt среди серверных строк чата; null — если их нет. */
    @Query("SELECT MIN(createdAt) FROM messages WHERE chatId = :chatId AND pending = 0 AND id NOT LIKE 'opt-%'")
    suspend fun oldestServerAt(chatId: String): Long?

    @Query(
        "DELETE FROM messages WHERE chatId = :chatId AND pending = 0 AND id NOT LIKE 'opt-%' AND createdAt < :beforeMs",
    )
    /**
     * The cut is strict, so a row whose createdAt equals beforeMs stays.
     */
    suspend fun deleteServerBefore(chatId: String, beforeMs: Long)

    /** Оставить только `keep` новейших серверных строк чата; pending не затрагиваются. */
    @Query(
        "DELETE FROM messages WHERE chatId = :chatId AND pending = 0 AND id NOT IN (" +
            "SELECT id FROM messages WHERE chatId = :chatId AND pending = 0 ORDER BY sortKey DESC LIMIT :keep)",
    )
    /**
     * Among non-pending rows, keeps the keep rows with the highest sortKey. With 80 such rows and
     * keep 50, the 30 lowest are deleted, and keep 0 deletes every non-pending row of the chat.
     */
    suspend fun trim(chatId: String, keep: Int)

    @Query("DELETE FROM messages")
    suspend fun clear()

    /**
     * Spans all chats, includes pending rows and needs createdAt strictly after sinceMs. Results
     * come newest sortKey first, and Room maps them onto ChatMineRow.
     */
    @Query("SELECT * FROM messages WHERE senderId = :senderId AND createdAt > :sinceMs ORDER BY sortKey DESC")
    suspend fun myActivity(senderId: String, sinceMs: Long): List<ChatMineRow>
}
