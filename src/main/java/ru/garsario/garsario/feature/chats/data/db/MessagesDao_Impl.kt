/*
 * Stores and reads chat message rows in the `messages` SQLite table through Room. Whole rows are
 * written through one upsert adapter, which inserts and, on a key conflict, updates by id. Every
 * other write is a single UPDATE or DELETE statement run inside a write transaction. One-shot
 * reads run read-only and build MessageRow, ChatMineRow, String or numeric results column by
 * column. observeNewest wraps the same kind of query in a Flow that re-runs when the table
 * changes. Many queries split rows by the pending flag, which is stored as 0 or 1, and every
 * statement is closed in a finally block.
 */
package ru.garsario.garsario.feature.chats.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Silences warnings only; removing it changes nothing at runtime.
 */
@Suppress(
    "UNCHECKED_CAST",
    "ktlint:standard:max-line-length",
    "ktlint:standard:property-naming",
)
/**
 * Keeps two fields, both set once in init, so the methods share no mutable state of their own.
 * Each call gets its connection from performSuspending, performBlocking or createFlow and releases
 * its statement before returning.
 */
public class MessagesDao_Impl(
    __db: RoomDatabase,
) : MessagesDao {
    /**
     * Every method passes this database to performSuspending, performBlocking or createFlow. Those
     * helpers choose the connection and open any transaction, so no method here manages
     * connections itself.
     */
    private val __db: RoomDatabase

    /**
     * Pairs an insert adapter with an update adapter. upsert tries the INSERT first; if it fails
     * on a unique-constraint conflict, it runs the UPDATE with the same row. A row whose id
     * already exists is therefore overwritten in place rather than duplicated.
     */
    private val __upsertAdapterOfMessageRow: EntityUpsertAdapter<MessageRow>
    init {
        this.__db = __db
        // The INSERT carries no OR REPLACE or OR IGNORE clause, so a duplicate key surfaces as a
        // constraint error. That error is what sends the upsert adapter to the update branch
        // instead of failing the call.
        this.__upsertAdapterOfMessageRow = EntityUpsertAdapter<MessageRow>(object : EntityInsertAdapter<MessageRow>() {
            // The 21 columns and 21 placeholders must stay in the same order as the bind indexes
            // below. Adding a column means adding it here, in the UPDATE, in both bind methods and
            // in every read mapping.
            protected override fun createQuery(): String = "INSERT INTO `messages` (`id`,`chatId`,`senderId`,`text`,`createdAt`,`sortKey`,`senderName`,`senderAvatar`,`attachmentsJson`,`replyToId`,`replyToText`,`replyToSender`,`replyToDeleted`,`editedAt`,`reactionsJson`,`forwardedFrom`,`status`,`type`,`callJson`,`pending`,`uploadedJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Binds each MessageRow field to its 1-based placeholder. Nullable fields are checked
            // first and bound as SQL NULL when absent, because bindText and bindLong take non-null
            // values.
            protected override fun bind(statement: SQLiteStatement, entity: MessageRow) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.chatId)
                statement.bindText(3, entity.senderId)
                // Reading the property into a local lets the null check smart-cast it, so the
                // value tested is the same one that gets bound.
                val _tmpText: String? = entity.text
                if (_tmpText == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindText(4, _tmpText)
                }
                // createdAt and sortKey are stored as INTEGER. sortKey drives ordering in
                // observeNewest, newest, pending and trim, while createdAt drives the time-range
                // queries and deleteServerBefore.
                statement.bindLong(5, entity.createdAt)
                statement.bindLong(6, entity.sortKey)
                statement.bindText(7, entity.senderName)
                val _tmpSenderAvatar: String? = entity.senderAvatar
                if (_tmpSenderAvatar == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpSenderAvatar)
                }
                // attachmentsJson is non-nullable in the row, so it is bound directly with no NULL
                // branch. An empty attachment list therefore has to be encoded as some string by
                // the caller.
                statement.bindText(9, entity.attachmentsJson)
                val _tmpReplyToId: String? = entity.replyToId
                if (_tmpReplyToId == null) {
                    statement.bindNull(10)
                } else {
                    statement.bindText(10, _tmpReplyToId)
                }
                val _tmpReplyToText: String? = entity.replyToText
                if (_tmpReplyToText == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindText(11, _tmpReplyToText)
                }
                val _tmpReplyToSender: String? = entity.replyToSender
                if (_tmpReplyToSender == null) {
                    statement.bindNull(12)
                } else {
                    statement.bindText(12, _tmpReplyToSender)
                }
                // Booleans are stored as 0 or 1, and readers treat any non-zero value as true. For
                // example, replyToDeleted = true is written as 1 and read back as true.
                val _tmp: Int = if (entity.replyToDeleted) 1 else 0
                statement.bindLong(13, _tmp.toLong())
                val _tmpEditedAt: Long? = entity.editedAt
                if (_tmpEditedAt == null) {
                    statement.bindNull(14)
                } else {
                    statement.bindLong(14, _tmpEditedAt)
                }
                val _tmpReactionsJson: String? = entity.reactionsJson
                if (_tmpReactionsJson == null) {
                    statement.bindNull(15)
                } else {
                    statement.bindText(15, _tmpReactionsJson)
                }
                val _tmpForwardedFrom: String? = entity.forwardedFrom
                if (_tmpForwardedFrom == null) {
                    statement.bindNull(16)
                } else {
                    statement.bindText(16, _tmpForwardedFrom)
                }
                // status and type are non-nullable and bound as plain text. setStatus and
                // setStatusAndText later rewrite only the status column of an existing row.
                statement.bindText(17, entity.status)
                statement.bindText(18, entity.type)
                val _tmpCallJson: String? = entity.callJson
                if (_tmpCallJson == null) {
                    statement.bindNull(19)
                } else {
                    statement.bindText(19, _tmpCallJson)
                }
                // pending uses the same 0/1 encoding, and the queries compare it with the literals
                // 1 and 0. A row written with pending = true is stored as 1: pending(chatId) and
                // chatsWithPending return it, while newestServerAt and the delete-server methods
                // skip it.
                val _tmp_1: Int = if (entity.pending) 1 else 0
                statement.bindLong(20, _tmp_1.toLong())
                val _tmpUploadedJson: String? = entity.uploadedJson
                if (_tmpUploadedJson == null) {
                    statement.bindNull(21)
                } else {
                    statement.bindText(21, _tmpUploadedJson)
                }
            }
        }
        , object : EntityDeleteOrUpdateAdapter<MessageRow>() {
            // The UPDATE rewrites every column, including id itself, for the row whose current id
            // equals the 22nd placeholder. Both are bound from entity.id, so the stored id never
            // changes through this path.
            protected override fun createQuery(): String = "UPDATE `messages` SET `id` = ?,`chatId` = ?,`senderId` = ?,`text` = ?,`createdAt` = ?,`sortKey` = ?,`senderName` = ?,`senderAvatar` = ?,`attachmentsJson` = ?,`replyToId` = ?,`replyToText` = ?,`replyToSender` = ?,`replyToDeleted` = ?,`editedAt` = ?,`reactionsJson` = ?,`forwardedFrom` = ?,`status` = ?,`type` = ?,`callJson` = ?,`pending` = ?,`uploadedJson` = ? WHERE `id` = ?"

            // Mirrors the insert binding one for one for placeholders 1 to 21. Any change there
            // has to be repeated here, or the update writes fields into the wrong columns.
            protected override fun bind(statement: SQLiteStatement, entity: MessageRow) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.chatId)
                statement.bindText(3, entity.senderId)
                val _tmpText: String? = entity.text
                if (_tmpText == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindText(4, _tmpText)
                }
                statement.bindLong(5, entity.createdAt)
                statement.bindLong(6, entity.sortKey)
                statement.bindText(7, entity.senderName)
                val _tmpSenderAvatar: String? = entity.senderAvatar
                if (_tmpSenderAvatar == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpSenderAvatar)
                }
                statement.bindText(9, entity.attachmentsJson)
                val _tmpReplyToId: String? = entity.replyToId
                if (_tmpReplyToId == null) {
                    statement.bindNull(10)
                } else {
                    statement.bindText(10, _tmpReplyToId)
                }
                val _tmpReplyToText: String? = entity.replyToText
                if (_tmpReplyToText == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindText(11, _tmpReplyToText)
                }
                val _tmpReplyToSender: String? = entity.replyToSender
                if (_tmpReplyToSender == null) {
                    statement.bindNull(12)
                } else {
                    statement.bindText(12, _tmpReplyToSender)
                }
                val _tmp: Int = if (entity.replyToDeleted) 1 else 0
                statement.bindLong(13, _tmp.toLong())
                val _tmpEditedAt: Long? = entity.editedAt
                if (_tmpEditedAt == null) {
                    statement.bindNull(14)
                } else {
                    statement.bindLong(14, _tmpEditedAt)
                }
                val _tmpReactionsJson: String? = entity.reactionsJson
                if (_tmpReactionsJson == null) {
                    statement.bindNull(15)
                } else {
                    statement.bindText(15, _tmpReactionsJson)
                }
                val _tmpForwardedFrom: String? = entity.forwardedFrom
                if (_tmpForwardedFrom == null) {
                    statement.bindNull(16)
                } else {
                    statement.bindText(16, _tmpForwardedFrom)
                }
                statement.bindText(17, entity.status)
                statement.bindText(18, entity.type)
                val _tmpCallJson: String? = entity.callJson
                if (_tmpCallJson == null) {
                    statement.bindNull(19)
                } else {
                    statement.bindText(19, _tmpCallJson)
                }
                val _tmp_1: Int = if (entity.pending) 1 else 0
                statement.bindLong(20, _tmp_1.toLong())
                val _tmpUploadedJson: String? = entity.uploadedJson
                if (_tmpUploadedJson == null) {
                    statement.bindNull(21)
                } else {
                    statement.bindText(21, _tmpUploadedJson)
                }
                // The 22nd binding feeds the WHERE clause, matching the existing row by the
                // entity's own id.
                statement.bindText(22, entity.id)
            }
        })
    }

    /**
     * The whole list is written in one writable transaction. If any row throws, the transaction is
     * not committed, so none of this call's rows persist; an empty list commits nothing.
     */
    @Suppress("BoxedPrimitiveEquality")
    public override suspend fun upsertAll(rows: List<MessageRow>): Unit = performSuspending(__db, false, true) { _connection: SQLiteConnection ->
        __upsertAdapterOfMessageRow.upsert(_connection, rows)
    }

    /**
     * Single-row form of upsertAll with the same insert-then-update behavior, each call in its own
     * transaction.
     */
    @Suppress("BoxedPrimitiveEquality")
    public override suspend fun upsert(row: MessageRow): Unit = performSuspending(__db, false, true) { _connection: SQLiteConnection ->
        __upsertAdapterOfMessageRow.upsert(_connection, row)
    }

    /**
     * Returns a cold Flow. createFlow runs the query when the Flow is collected, then again each
     * time the messages table is invalidated by a write through this database. Each run emits the
     * full list; only the messages table is watched.
     */
    public override fun observeNewest(chatId: String, limit: Int): Flow<List<MessageRow>> {
        // Rows come newest first by sortKey, and id breaks ties so rows sharing a sortKey keep a
        // stable order across emissions. For example, rows (5, "b"), (5, "a") and (4, "c") return
        // as b, a, c. A limit of 0 yields an empty list, and SQLite treats a negative LIMIT as no
        // limit.
        val _sql: String = "SELECT * FROM messages WHERE chatId = ? ORDER BY sortKey DESC, id DESC LIMIT ?"
        // The false argument means the query is not wrapped in a transaction. arrayOf("messages")
        // lists the tables whose invalidation re-runs this block.
        return createFlow(__db, false, arrayOf("messages")) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // The try/finally closes the prepared statement even when binding, column lookup or
            // stepping throws, so no statement outlives the block.
            try {
                // Placeholder indexes are 1-based and follow the order of the ? marks in the SQL:
                // chatId first, then the limit.
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, chatId)
                _argIndex = 2
                // The Int limit is widened to Long because SQLite integer binds are 64-bit.
                _stmt.bindLong(_argIndex, limit.toLong())
                // Column positions are looked up by name once, before the loop, rather than
                // assumed from the SELECT * order. A column missing from the result throws here
                // instead of being misread.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
                val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
                val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
                val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
                val _columnIndexOfSenderAvatar: Int = getColumnIndexOrThrow(_stmt, "senderAvatar")
                val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt, "attachmentsJson")
                val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
                val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
                val _columnIndexOfReplyToSender: Int = getColumnIndexOrThrow(_stmt, "replyToSender")
                val _columnIndexOfReplyToDeleted: Int = getColumnIndexOrThrow(_stmt, "replyToDeleted")
                val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
                val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
                val _columnIndexOfForwardedFrom: Int = getColumnIndexOrThrow(_stmt, "forwardedFrom")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfCallJson: Int = getColumnIndexOrThrow(_stmt, "callJson")
                val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
                val _columnIndexOfUploadedJson: Int = getColumnIndexOrThrow(_stmt, "uploadedJson")
                val _result: MutableList<MessageRow> = mutableListOf()
                // step advances one row per call and returns false after the last, so the list is
                // built in query order. A query that matches nothing leaves an empty list.
                while (_stmt.step()) {
                    val _item: MessageRow
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpChatId: String
                    _tmpChatId = _stmt.getText(_columnIndexOfChatId)
                    val _tmpSenderId: String
                    _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
                    // Nullable columns are tested with isNull before reading, which turns SQL NULL
                    // into Kotlin null. Non-nullable columns are read directly without a check.
                    val _tmpText: String?
                    if (_stmt.isNull(_columnIndexOfText)) {
                        _tmpText = null
                    } else {
                        _tmpText = _stmt.getText(_columnIndexOfText)
                    }
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpSortKey: Long
                    _tmpSortKey = _stmt.getLong(_columnIndexOfSortKey)
                    val _tmpSenderName: String
                    _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
                    val _tmpSenderAvatar: String?
                    if (_stmt.isNull(_columnIndexOfSenderAvatar)) {
                        _tmpSenderAvatar = null
                    } else {
                        _tmpSenderAvatar = _stmt.getText(_columnIndexOfSenderAvatar)
                    }
                    val _tmpAttachmentsJson: String
                    _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
                    val _tmpReplyToId: String?
                    if (_stmt.isNull(_columnIndexOfReplyToId)) {
                        _tmpReplyToId = null
                    } else {
                        _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
                    }
                    val _tmpReplyToText: String?
                    if (_stmt.isNull(_columnIndexOfReplyToText)) {
                        _tmpReplyToText = null
                    } else {
                        _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
                    }
                    val _tmpReplyToSender: String?
                    if (_stmt.isNull(_columnIndexOfReplyToSender)) {
                        _tmpReplyToSender = null
                    } else {
                        _tmpReplyToSender = _stmt.getText(_columnIndexOfReplyToSender)
                    }
                    val _tmpReplyToDeleted: Boolean
                    val _tmp: Int
                    // The stored 0/1 value is read as Long, narrowed to Int and compared with
                    // zero.
                    _tmp = _stmt.getLong(_columnIndexOfReplyToDeleted).toInt()
                    _tmpReplyToDeleted = _tmp != 0
                    val _tmpEditedAt: Long?
                    if (_stmt.isNull(_columnIndexOfEditedAt)) {
                        _tmpEditedAt = null
                    } else {
                        _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
                    }
                    val _tmpReactionsJson: String?
                    if (_stmt.isNull(_columnIndexOfReactionsJson)) {
                        _tmpReactionsJson = null
                    } else {
                        _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
                    }
                    val _tmpForwardedFrom: String?
                    if (_stmt.isNull(_columnIndexOfForwardedFrom)) {
                        _tmpForwardedFrom = null
                    } else {
                        _tmpForwardedFrom = _stmt.getText(_columnIndexOfForwardedFrom)
                    }
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpType: String
                    _tmpType = _stmt.getText(_columnIndexOfType)
                    val _tmpCallJson: String?
                    if (_stmt.isNull(_columnIndexOfCallJson)) {
                        _tmpCallJson = null
                    } else {
                        _tmpCallJson = _stmt.getText(_columnIndexOfCallJson)
                    }
                    val _tmpPending: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfPending).toInt()
                    _tmpPending = _tmp_1 != 0
                    val _tmpUploadedJson: String?
                    if (_stmt.isNull(_columnIndexOfUploadedJson)) {
                        _tmpUploadedJson = null
                    } else {
                        _tmpUploadedJson = _stmt.getText(_columnIndexOfUploadedJson)
                    }
                    // Constructor arguments are positional, so this order must follow MessageRow's
                    // parameter order exactly. Swapping two String fields would still compile and
                    // silently mix the data.
                    _item = MessageRow(_tmpId,_tmpChatId,_tmpSenderId,_tmpText,_tmpCreatedAt,_tmpSortKey,_tmpSenderName,_tmpSenderAvatar,_tmpAttachmentsJson,_tmpReplyToId,_tmpReplyToText,_tmpReplyToSender,_tmpReplyToDeleted,_tmpEditedAt,_tmpReactionsJson,_tmpForwardedFrom,_tmpStatus,_tmpType,_tmpCallJson,_tmpPending,_tmpUploadedJson)
                    _result.add(_item)
                }
                // The last expression of the try is the lambda's value, which createFlow emits as
                // the current list.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * One-shot counterpart of observeNewest: the same SQL and row mapping, run once, returning the
     * current snapshot instead of a stream.
     */
    public override suspend fun newest(
        chatId: String,
        limit: Int,
    ): List<MessageRow> {
        val _sql: String = "SELECT * FROM messages WHERE chatId = ? ORDER BY sortKey DESC, id DESC LIMIT ?"
        // The arguments true, false mean a read-only connection with no transaction. The other
        // one-shot reads here use the same pair, and the writes use false, true.
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, chatId)
                _argIndex = 2
                _stmt.bindLong(_argIndex, limit.toLong())
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
                val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
                val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
                val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
                val _columnIndexOfSenderAvatar: Int = getColumnIndexOrThrow(_stmt, "senderAvatar")
                val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt, "attachmentsJson")
                val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
                val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
                val _columnIndexOfReplyToSender: Int = getColumnIndexOrThrow(_stmt, "replyToSender")
                val _columnIndexOfReplyToDeleted: Int = getColumnIndexOrThrow(_stmt, "replyToDeleted")
                val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
                val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
                val _columnIndexOfForwardedFrom: Int = getColumnIndexOrThrow(_stmt, "forwardedFrom")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfCallJson: Int = getColumnIndexOrThrow(_stmt, "callJson")
                val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
                val _columnIndexOfUploadedJson: Int = getColumnIndexOrThrow(_stmt, "uploadedJson")
                val _result: MutableList<MessageRow> = mutableListOf()
                // Same row loop as in observeNewest. Keep the two mappings in step when a column
                // changes, along with those in get and pending.
                while (_stmt.step()) {
                    val _item: MessageRow
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpChatId: String
                    _tmpChatId = _stmt.getText(_columnIndexOfChatId)
                    val _tmpSenderId: String
                    _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
                    val _tmpText: String?
                    if (_stmt.isNull(_columnIndexOfText)) {
                        _tmpText = null
                    } else {
                        _tmpText = _stmt.getText(_columnIndexOfText)
                    }
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpSortKey: Long
                    _tmpSortKey = _stmt.getLong(_columnIndexOfSortKey)
                    val _tmpSenderName: String
                    _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
                    val _tmpSenderAvatar: String?
                    if (_stmt.isNull(_columnIndexOfSenderAvatar)) {
                        _tmpSenderAvatar = null
                    } else {
                        _tmpSenderAvatar = _stmt.getText(_columnIndexOfSenderAvatar)
                    }
                    val _tmpAttachmentsJson: String
                    _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
                    val _tmpReplyToId: String?
                    if (_stmt.isNull(_columnIndexOfReplyToId)) {
                        _tmpReplyToId = null
                    } else {
                        _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
                    }
                    val _tmpReplyToText: String?
                    if (_stmt.isNull(_columnIndexOfReplyToText)) {
                        _tmpReplyToText = null
                    } else {
                        _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
                    }
                    val _tmpReplyToSender: String?
                    if (_stmt.isNull(_columnIndexOfReplyToSender)) {
                        _tmpReplyToSender = null
                    } else {
                        _tmpReplyToSender = _stmt.getText(_columnIndexOfReplyToSender)
                    }
                    val _tmpReplyToDeleted: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfReplyToDeleted).toInt()
                    _tmpReplyToDeleted = _tmp != 0
                    val _tmpEditedAt: Long?
                    if (_stmt.isNull(_columnIndexOfEditedAt)) {
                        _tmpEditedAt = null
                    } else {
                        _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
                    }
                    val _tmpReactionsJson: String?
                    if (_stmt.isNull(_columnIndexOfReactionsJson)) {
                        _tmpReactionsJson = null
                    } else {
                        _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
                    }
                    val _tmpForwardedFrom: String?
                    if (_stmt.isNull(_columnIndexOfForwardedFrom)) {
                        _tmpForwardedFrom = null
                    } else {
                        _tmpForwardedFrom = _stmt.getText(_columnIndexOfForwardedFrom)
                    }
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpType: String
                    _tmpType = _stmt.getText(_columnIndexOfType)
                    val _tmpCallJson: String?
                    if (_stmt.isNull(_columnIndexOfCallJson)) {
                        _tmpCallJson = null
                    } else {
                        _tmpCallJson = _stmt.getText(_columnIndexOfCallJson)
                    }
                    val _tmpPending: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfPending).toInt()
                    _tmpPending = _tmp_1 != 0
                    val _tmpUploadedJson: String?
                    if (_stmt.isNull(_columnIndexOfUploadedJson)) {
                        _tmpUploadedJson = null
                    } else {
                        _tmpUploadedJson = _stmt.getText(_columnIndexOfUploadedJson)
                    }
                    _item = MessageRow(_tmpId,_tmpChatId,_tmpSenderId,_tmpText,_tmpCreatedAt,_tmpSortKey,_tmpSenderName,_tmpSenderAvatar,_tmpAttachmentsJson,_tmpReplyToId,_tmpReplyToText,_tmpReplyToSender,_tmpReplyToDeleted,_tmpEditedAt,_tmpReactionsJson,_tmpForwardedFrom,_tmpStatus,_tmpType,_tmpCallJson,_tmpPending,_tmpUploadedJson)
                    _result.add(_item)
                }
                // The list built above is returned as the method's result; callers receive it
                // typed as List.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up a row by id and returns null when no row matches.
     */
    public override suspend fun get(id: String): MessageRow? {
        val _sql: String = "SELECT * FROM messages WHERE id = ?"
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
                val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
                val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
                val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
                val _columnIndexOfSenderAvatar: Int = getColumnIndexOrThrow(_stmt, "senderAvatar")
                val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt, "attachmentsJson")
                val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
                val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
                val _columnIndexOfReplyToSender: Int = getColumnIndexOrThrow(_stmt, "replyToSender")
                val _columnIndexOfReplyToDeleted: Int = getColumnIndexOrThrow(_stmt, "replyToDeleted")
                val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
                val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
                val _columnIndexOfForwardedFrom: Int = getColumnIndexOrThrow(_stmt, "forwardedFrom")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfCallJson: Int = getColumnIndexOrThrow(_stmt, "callJson")
                val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
                val _columnIndexOfUploadedJson: Int = getColumnIndexOrThrow(_stmt, "uploadedJson")
                val _result: MessageRow?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpChatId: String
                    _tmpChatId = _stmt.getText(_columnIndexOfChatId)
                    val _tmpSenderId: String
                    _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
                    val _tmpText: String?
                    if (_stmt.isNull(_columnIndexOfText)) {
                        _tmpText = null
                    } else {
                        _tmpText = _stmt.getText(_columnIndexOfText)
                    }
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpSortKey: Long
                    _tmpSortKey = _stmt.getLong(_columnIndexOfSortKey)
                    val _tmpSenderName: String
                    _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
                    val _tmpSenderAvatar: String?
                    if (_stmt.isNull(_columnIndexOfSenderAvatar)) {
                        _tmpSenderAvatar = null
                    } else {
                        _tmpSenderAvatar = _stmt.getText(_columnIndexOfSenderAvatar)
                    }
                    val _tmpAttachmentsJson: String
                    _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
                    val _tmpReplyToId: String?
                    if (_stmt.isNull(_columnIndexOfReplyToId)) {
                        _tmpReplyToId = null
                    } else {
                        _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
                    }
                    val _tmpReplyToText: String?
                    if (_stmt.isNull(_columnIndexOfReplyToText)) {
                        _tmpReplyToText = null
                    } else {
                        _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
                    }
                    val _tmpReplyToSender: String?
                    if (_stmt.isNull(_columnIndexOfReplyToSender)) {
                        _tmpReplyToSender = null
                    } else {
                        _tmpReplyToSender = _stmt.getText(_columnIndexOfReplyToSender)
                    }
                    val _tmpReplyToDeleted: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfReplyToDeleted).toInt()
                    _tmpReplyToDeleted = _tmp != 0
                    val _tmpEditedAt: Long?
                    if (_stmt.isNull(_columnIndexOfEditedAt)) {
                        _tmpEditedAt = null
                    } else {
                        _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
                    }
                    val _tmpReactionsJson: String?
                    if (_stmt.isNull(_columnIndexOfReactionsJson)) {
                        _tmpReactionsJson = null
                    } else {
                        _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
                    }
                    val _tmpForwardedFrom: String?
                    if (_stmt.isNull(_columnIndexOfForwardedFrom)) {
                        _tmpForwardedFrom = null
                    } else {
                        _tmpForwardedFrom = _stmt.getText(_columnIndexOfForwardedFrom)
                    }
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpType: String
                    _tmpType = _stmt.getText(_columnIndexOfType)
                    val _tmpCallJson: String?
                    if (_stmt.isNull(_columnIndexOfCallJson)) {
                        _tmpCallJson = null
                    } else {
                        _tmpCallJson = _stmt.getText(_columnIndexOfCallJson)
                    }
                    val _tmpPending: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfPending).toInt()
                    _tmpPending = _tmp_1 != 0
                    val _tmpUploadedJson: String?
                    if (_stmt.isNull(_columnIndexOfUploadedJson)) {
                        _tmpUploadedJson = null
                    } else {
                        _tmpUploadedJson = _stmt.getText(_columnIndexOfUploadedJson)
                    }
                    _result = MessageRow(_tmpId,_tmpChatId,_tmpSenderId,_tmpText,_tmpCreatedAt,_tmpSortKey,_tmpSenderName,_tmpSenderAvatar,_tmpAttachmentsJson,_tmpReplyToId,_tmpReplyToText,_tmpReplyToSender,_tmpReplyToDeleted,_tmpEditedAt,_tmpReactionsJson,_tmpForwardedFrom,_tmpStatus,_tmpType,_tmpCallJson,_tmpPending,_tmpUploadedJson)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Counts all rows with this chatId, pending and non-pending alike.
     */
    public override suspend fun count(chatId: String): Int {
        val _sql: String = "SELECT COUNT(*) FROM messages WHERE chatId = ?"
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, chatId)
                val _result: Int
                // COUNT(*) yields a single row even when nothing matches, holding 0. The else
                // branch also returns 0 if no row comes back.
                if (_stmt.step()) {
                    val _tmp: Int
                    // Column 0 is the only result column. The count is read as Long and narrowed
                    // to Int.
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Latest createdAt among the chat's non-pending rows, so locally queued rows never move this
     * value forward.
     */
    public override suspend fun newestServerAt(chatId: String): Long? {
        // For example, non-pending rows at 1000 and 2500 plus a pending row at 3000 give 2500.
        val _sql: String = "SELECT MAX(createdAt) FROM messages WHERE chatId = ? AND pending = 0"
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, chatId)
                val _result: Long?
                if (_stmt.step()) {
                    val _tmp: Long?
                    if (_stmt.isNull(0)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getLong(0)
                    }
                    _result = _tmp
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Earliest createdAt among the chat's non-pending rows. Rows at 1000 and 2500 give 1000, and
     * an empty or all-pending chat gives null, as in newestServerAt.
     */
    public override suspend fun oldestServerAt(chatId: String): Long? {
        val _sql: String = "SELECT MIN(createdAt) FROM messages WHERE chatId = ? AND pending = 0"
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, chatId)
                val _result: Long?
                if (_stmt.step()) {
                    val _tmp: Long?
                    if (_stmt.isNull(0)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getLong(0)
                    }
                    _result = _tmp
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Ids of the chat's non-pending rows whose createdAt lies in the closed range
     * fromMs..throughMs. With rows at 100, 200 and 300 and bounds 100..200, the first two ids come
     * back. A fromMs greater than throughMs matches nothing.
     */
    public override suspend fun serverIdsFrom(
        chatId: String,
        fromMs: Long,
        throughMs: Long,
    ): List<String> {
        // There is no ORDER BY, so the query does not fix the order of the returned ids.
        val _sql: String = "SELECT id FROM messages WHERE chatId = ? AND pending = 0 AND createdAt >= ? AND createdAt <= ?"
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, chatId)
                _argIndex = 2
                _stmt.bindLong(_argIndex, fromMs)
                _argIndex = 3
                _stmt.bindLong(_argIndex, throughMs)
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    val _item: String
                    // The single selected column sits at index 0.
                    _item = _stmt.getText(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Locally queued rows of one chat, lowest sortKey first. Unlike observeNewest there is no id
     * tiebreak, so the query does not fix the order of rows with equal sortKey.
     */
    public override suspend fun pending(chatId: String): List<MessageRow> {
        val _sql: String = "SELECT * FROM messages WHERE chatId = ? AND pending = 1 ORDER BY sortKey"
        // Read-only and outside a transaction, like the other one-shot reads.
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, chatId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
                val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
                val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
                val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
                val _columnIndexOfSenderAvatar: Int = getColumnIndexOrThrow(_stmt, "senderAvatar")
                val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt, "attachmentsJson")
                val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
                val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
                val _columnIndexOfReplyToSender: Int = getColumnIndexOrThrow(_stmt, "replyToSender")
                val _columnIndexOfReplyToDeleted: Int = getColumnIndexOrThrow(_stmt, "replyToDeleted")
                val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
                val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
                val _columnIndexOfForwardedFrom: Int = getColumnIndexOrThrow(_stmt, "forwardedFrom")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfCallJson: Int = getColumnIndexOrThrow(_stmt, "callJson")
                val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
                val _columnIndexOfUploadedJson: Int = getColumnIndexOrThrow(_stmt, "uploadedJson")
                val _result: MutableList<MessageRow> = mutableListOf()
                // Same column-by-column mapping as in newest and get; every returned row here has
                // pending = true.
                while (_stmt.step()) {
                    val _item: MessageRow
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpChatId: String
                    _tmpChatId = _stmt.getText(_columnIndexOfChatId)
                    val _tmpSenderId: String
                    _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
                    val _tmpText: String?
                    if (_stmt.isNull(_columnIndexOfText)) {
                        _tmpText = null
                    } else {
                        _tmpText = _stmt.getText(_columnIndexOfText)
                    }
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpSortKey: Long
                    _tmpSortKey = _stmt.getLong(_columnIndexOfSortKey)
                    val _tmpSenderName: String
                    _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
                    val _tmpSenderAvatar: String?
                    if (_stmt.isNull(_columnIndexOfSenderAvatar)) {
                        _tmpSenderAvatar = null
                    } else {
                        _tmpSenderAvatar = _stmt.getText(_columnIndexOfSenderAvatar)
                    }
                    val _tmpAttachmentsJson: String
                    _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
                    val _tmpReplyToId: String?
                    if (_stmt.isNull(_columnIndexOfReplyToId)) {
                        _tmpReplyToId = null
                    } else {
                        _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
                    }
                    val _tmpReplyToText: String?
                    if (_stmt.isNull(_columnIndexOfReplyToText)) {
                        _tmpReplyToText = null
                    } else {
                        _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
                    }
                    val _tmpReplyToSender: String?
                    if (_stmt.isNull(_columnIndexOfReplyToSender)) {
                        _tmpReplyToSender = null
                    } else {
                        _tmpReplyToSender = _stmt.getText(_columnIndexOfReplyToSender)
                    }
                    val _tmpReplyToDeleted: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfReplyToDeleted).toInt()
                    _tmpReplyToDeleted = _tmp != 0
                    val _tmpEditedAt: Long?
                    if (_stmt.isNull(_columnIndexOfEditedAt)) {
                        _tmpEditedAt = null
                    } else {
                        _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
                    }
                    val _tmpReactionsJson: String?
                    if (_stmt.isNull(_columnIndexOfReactionsJson)) {
                        _tmpReactionsJson = null
                    } else {
                        _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
                    }
                    val _tmpForwardedFrom: String?
                    if (_stmt.isNull(_columnIndexOfForwardedFrom)) {
                        _tmpForwardedFrom = null
                    } else {
                        _tmpForwardedFrom = _stmt.getText(_columnIndexOfForwardedFrom)
                    }
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpType: String
                    _tmpType = _stmt.getText(_columnIndexOfType)
                    val _tmpCallJson: String?
                    if (_stmt.isNull(_columnIndexOfCallJson)) {
                        _tmpCallJson = null
                    } else {
                        _tmpCallJson = _stmt.getText(_columnIndexOfCallJson)
                    }
                    val _tmpPending: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfPending).toInt()
                    _tmpPending = _tmp_1 != 0
                    val _tmpUploadedJson: String?
                    if (_stmt.isNull(_columnIndexOfUploadedJson)) {
                        _tmpUploadedJson = null
                    } else {
                        _tmpUploadedJson = _stmt.getText(_columnIndexOfUploadedJson)
                    }
                    _item = MessageRow(_tmpId,_tmpChatId,_tmpSenderId,_tmpText,_tmpCreatedAt,_tmpSortKey,_tmpSenderName,_tmpSenderAvatar,_tmpAttachmentsJson,_tmpReplyToId,_tmpReplyToText,_tmpReplyToSender,_tmpReplyToDeleted,_tmpEditedAt,_tmpReactionsJson,_tmpForwardedFrom,_tmpStatus,_tmpType,_tmpCallJson,_tmpPending,_tmpUploadedJson)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Each chatId that has at least one pending row, listed once because of DISTINCT. The list is
     * empty when nothing is queued in any chat.
     */
    public override suspend fun chatsWithPending(): List<String> {
        // There is no ORDER BY, so the order of the chat ids is not fixed by the query.
        val _sql: String = "SELECT DISTINCT chatId FROM messages WHERE pending = 1"
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    val _item: String
                    _item = _stmt.getText(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Chats where this sender has at least one non-pending row. The sender's pending rows are
     * ignored, so a chat whose only matching rows are still queued is not listed.
     */
    public override suspend fun chatsWithSender(senderId: String): List<String> {
        val _sql: String = "SELECT DISTINCT chatId FROM messages WHERE senderId = ? AND pending = 0"
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, senderId)
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    val _item: String
                    _item = _stmt.getText(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Per-chat tally of this sender's rows with createdAt at or after sinceMs. There is no pending
     * filter, so queued rows count too. For example, sender rows in chat A at 100, 200 and 300
     * with sinceMs 150 give ChatMineRow(A, 2, 300). Chats with no such rows are absent rather than
     * reported with 0.
     */
    public override suspend fun myActivity(senderId: String, sinceMs: Long): List<ChatMineRow> {
        // The aliases mine and lastMineAt name the aggregate columns, but the reader below uses
        // positions 0, 1 and 2. Reordering the SELECT list changes which field receives which
        // value.
        val _sql: String = "SELECT chatId, COUNT(*) AS mine, MAX(createdAt) AS lastMineAt FROM messages\n           WHERE senderId = ? AND createdAt >= ? GROUP BY chatId"
        return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, senderId)
                _argIndex = 2
                _stmt.bindLong(_argIndex, sinceMs)
                val _result: MutableList<ChatMineRow> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ChatMineRow
                    val _tmpChatId: String
                    _tmpChatId = _stmt.getText(0)
                    val _tmpMine: Int
                    // COUNT is at least 1 for every group, since a group exists only when a row
                    // matched.
                    _tmpMine = _stmt.getLong(1).toInt()
                    val _tmpLastMineAt: Long?
                    if (_stmt.isNull(2)) {
                        _tmpLastMineAt = null
                    } else {
                        _tmpLastMineAt = _stmt.getLong(2)
                    }
                    _item = ChatMineRow(_tmpChatId,_tmpMine,_tmpLastMineAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes the chat's non-pending rows with createdAt strictly below beforeMs. A row exactly at
     * beforeMs survives, as does every pending row.
     */
    public override suspend fun deleteServerBefore(chatId: String, beforeMs: Long) {
        val _sql: String = "DELETE FROM messages WHERE chatId = ? AND pending = 0 AND createdAt < ?"
        // Writes use a writable connection inside a transaction, so the deletion commits only if
        // step completes without throwing.
        return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, chatId)
                _argIndex = 2
                _stmt.bindLong(_argIndex, beforeMs)
                // For a DELETE, one step runs the whole statement. Its Boolean result carries no
                // rows and is discarded.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes every non-pending row of the chat and leaves pending rows in place, so queued
     * messages outlive this wipe.
     */
    public override suspend fun deleteAllServer(chatId: String) {
        val _sql: String = "DELETE FROM messages WHERE chatId = ? AND pending = 0"
        return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, chatId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes rows by id in one statement, whatever their chat or pending state. Ids with no
     * matching row are simply skipped.
     */
    public override suspend fun deleteIds(ids: List<String>) {
        // The SQL is assembled per call because an IN list needs one placeholder per element.
        // appendPlaceholders writes that many comma-separated ? marks, so three ids give DELETE
        // FROM messages WHERE id IN (?,?,?).
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("DELETE FROM messages WHERE id IN (")
        val _inputSize: Int = ids.size
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        // The SQL string is finished before performSuspending runs. The transaction block only
        // prepares, binds and steps.
        return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // Binds the ids in list order to placeholders 1..n. The count equals the
                // placeholders written above because both come from the same list. A duplicate id
                // is harmless, since IN matches each row once.
                for (_item: String in ids) {
                    _stmt.bindText(_argIndex, _item)
                    _argIndex++
                }
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes the row with this id, pending or not. An id with no match changes nothing and raises
     * no error.
     */
    public override suspend fun delete(id: String) {
        val _sql: String = "DELETE FROM messages WHERE id = ?"
        return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Changes only the status column and leaves every other field, including pending, as it was.
     * An unknown id updates nothing.
     */
    public override suspend fun setStatus(id: String, status: String) {
        val _sql: String = "UPDATE messages SET status = ? WHERE id = ?"
        return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, status)
                _argIndex = 2
                _stmt.bindText(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Sets status and text in one statement, so both change together or not at all. A null text
     * clears the column to SQL NULL rather than leaving it unchanged.
     */
    public override suspend fun setStatusAndText(
        id: String,
        status: String,
        text: String?,
    ) {
        val _sql: String = "UPDATE messages SET status = ?, text = ? WHERE id = ?"
        return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, status)
                _argIndex = 2
                // text is bound as NULL when absent, because bindText takes only non-null values.
                if (text == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, text)
                }
                _argIndex = 3
                _stmt.bindText(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Replaces uploadedJson for one row, and null clears it. No other column of the row is
     * touched.
     */
    public override suspend fun setUploaded(id: String, json: String?) {
        val _sql: String = "UPDATE messages SET uploadedJson = ? WHERE id = ?"
        return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                if (json == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, json)
                }
                _argIndex = 2
                _stmt.bindText(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Replaces reactionsJson for one row, and null clears it. The stored string is overwritten
     * whole, not merged with what was there.
     */
    public override suspend fun setReactions(id: String, json: String?) {
        val _sql: String = "UPDATE messages SET reactionsJson = ? WHERE id = ?"
        return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                if (json == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, json)
                }
                _argIndex = 2
                _stmt.bindText(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Keeps the keep non-pending rows of the chat with the highest sortKey and deletes its other
     * non-pending rows. Pending rows are never touched.
     */
    public override suspend fun trim(
        chatId: String,
        keep: Int,
    ) {
        // For example, with non-pending sortKeys 1 to 5 and keep = 3, the subquery returns the
        // rows at 5, 4 and 3, so rows 1 and 2 are deleted. keep = 0 empties the subquery and
        // deletes every non-pending row of the chat. A negative keep means no limit in SQLite, so
        // nothing is deleted.
        val _sql: String = "DELETE FROM messages WHERE chatId = ? AND pending = 0 AND id NOT IN\n           (SELECT id FROM messages WHERE chatId = ? AND pending = 0 ORDER BY sortKey DESC LIMIT ?)"
        return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, chatId)
                _argIndex = 2
                // chatId appears twice in the SQL, once in the outer DELETE and once in the
                // subquery, so it is bound at both positions 1 and 2.
                _stmt.bindText(_argIndex, chatId)
                _argIndex = 3
                // The Int keep is widened to Long for the LIMIT placeholder.
                _stmt.bindLong(_argIndex, keep.toLong())
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Empties the whole table across all chats, pending rows included, inside one write
     * transaction.
     */
    public override suspend fun clear() {
        val _sql: String = "DELETE FROM messages"
        return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Runs the same statement as clear but does not suspend. performBlocking runs it on the
     * calling thread and returns only after the delete has finished.
     */
    public override fun clearForCapturedLogout() {
        val _sql: String = "DELETE FROM messages"
        return performBlocking(__db, false, true) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * Returns an empty list because every column maps directly to String, Long or Boolean, so
         * no type converters are needed.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
