/*
 * Implements AppDatabase for the chats, messages and chat_favorites tables. Room calls
 * createOpenDelegate when it opens the file. The delegate builds the tables in a new file, lets
 * migrations run on an older one, checks the result in onValidateSchema and starts change tracking
 * in onOpen. The same three table names appear in createAllTables, dropAllTables,
 * onValidateSchema, the invalidation tracker and clearAllTables, so adding or renaming a table
 * means changing all five together. DAOs are built lazily and kept for the life of this database
 * object.
 */
package ru.garsario.garsario.core.storage.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass
import ru.garsario.garsario.feature.chats.data.db.ChatsDao
import ru.garsario.garsario.feature.chats.data.db.ChatsDao_Impl
import ru.garsario.garsario.feature.chats.data.db.MessagesDao
import ru.garsario.garsario.feature.chats.data.db.MessagesDao_Impl

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first chats() call and reused after that. Kotlin's default lazy is synchronized,
   * so concurrent first calls still get one instance.
   */
  private val _chatsDao: Lazy<ChatsDao> = lazy {
    ChatsDao_Impl(this as RoomDatabase)
  }

  private val _messagesDao: Lazy<MessagesDao> = lazy {
    MessagesDao_Impl(this as RoomDatabase)
  }

  /**
   * Room asks for this delegate once per open and uses it to create, migrate and check the schema.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 3 here must equal the one in @Database. The first string is the identity hash
    // that createAllTables stores in room_master_table, and on open Room compares the stored value
    // against these strings.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "43e912baa29717a89ed8cc6a73d22f6f", "509b51b829adc15623f547ab50e143a3") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Booleans are stored as INTEGER. Each column with DEFAULT 0 must also carry the default
        // "0" in onValidateSchema, or the schema check fails.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chats` (`id` TEXT NOT NULL, `position` INTEGER NOT NULL, `type` TEXT NOT NULL, `title` TEXT, `avatarUrl` TEXT, `peerId` TEXT, `systemKey` TEXT, `isPrivate` INTEGER NOT NULL, `familyId` TEXT, `lastText` TEXT, `lastAt` INTEGER, `unread` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `muted` INTEGER NOT NULL, `lastSenderId` TEXT, `lastSenderName` TEXT, `lastKind` TEXT, `lastDurationMs` INTEGER, `lastListened` INTEGER NOT NULL DEFAULT 0, `lastCallMissed` INTEGER NOT NULL DEFAULT 0, `lastCallVideo` INTEGER NOT NULL DEFAULT 0, `lastStatus` TEXT, `peerHasStatus` INTEGER NOT NULL DEFAULT 0, `membersCount` INTEGER NOT NULL DEFAULT 0, `archived` INTEGER NOT NULL DEFAULT 0, `markedUnread` INTEGER NOT NULL DEFAULT 0, `clearedAt` INTEGER, `peerBlocked` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // No foreign key ties chatId to chats, so the schema alone removes no messages when a chat
        // row is deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `chatId` TEXT NOT NULL, `senderId` TEXT NOT NULL, `text` TEXT, `createdAt` INTEGER NOT NULL, `sortKey` INTEGER NOT NULL, `senderName` TEXT NOT NULL, `senderAvatar` TEXT, `attachmentsJson` TEXT NOT NULL, `replyToId` TEXT, `replyToText` TEXT, `replyToSender` TEXT, `replyToDeleted` INTEGER NOT NULL, `editedAt` INTEGER, `reactionsJson` TEXT, `forwardedFrom` TEXT, `status` TEXT NOT NULL, `type` TEXT NOT NULL, `callJson` TEXT, `pending` INTEGER NOT NULL, `uploadedJson` TEXT, PRIMARY KEY(`id`))")
        // The index covers chatId first, so queries that filter by chatId and order by sortKey can
        // use it. A query that filters only by sortKey cannot.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_chatId_sortKey` ON `messages` (`chatId`, `sortKey`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_pending` ON `messages` (`pending`)")
        // chatId is the whole primary key, so each chat can be marked a favorite at most once.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_favorites` (`chatId` TEXT NOT NULL, PRIMARY KEY(`chatId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed row id 42 and INSERT OR REPLACE keep exactly one identity row, even when this
        // method runs again after dropAllTables.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '43e912baa29717a89ed8cc6a73d22f6f')")
      }

      // room_master_table is left in place. A later createAllTables overwrites its single row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `chats`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_favorites`")
      }

      // Nothing is seeded after creation, so a new database starts with all three tables empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Change tracking is set up on each opened connection, so observers of the three tables get
      // notified of writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before the migrations passed to addMigrations in DatabaseModule.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table, this builds the expected TableInfo and compares it with what
      // TableInfo.read finds in the file. Tables are checked in the order chats, messages,
      // chat_favorites, and the first mismatch ends the check. The Column arguments are name,
      // type, notNull, primary key position, default and origin. For example, id becomes TEXT, not
      // null, primary key position 1, with no default.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // LinkedHashMap keeps insertion order, so the Expected text in a failure message lists
        // columns in table order.
        val _columnsChats: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsChats.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsChats.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, 1))
        _columnsChats.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        _columnsChats.put("title", TableInfo.Column("title", "TEXT", false, 0, null, 1))
        _columnsChats.put("avatarUrl", TableInfo.Column("avatarUrl", "TEXT", false, 0, null, 1))
        _columnsChats.put("peerId", TableInfo.Column("peerId", "TEXT", false, 0, null, 1))
        _columnsChats.put("systemKey", TableInfo.Column("systemKey", "TEXT", false, 0, null, 1))
        _columnsChats.put("isPrivate", TableInfo.Column("isPrivate", "INTEGER", true, 0, null, 1))
        _columnsChats.put("familyId", TableInfo.Column("familyId", "TEXT", false, 0, null, 1))
        _columnsChats.put("lastText", TableInfo.Column("lastText", "TEXT", false, 0, null, 1))
        _columnsChats.put("lastAt", TableInfo.Column("lastAt", "INTEGER", false, 0, null, 1))
        _columnsChats.put("unread", TableInfo.Column("unread", "INTEGER", true, 0, null, 1))
        _columnsChats.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null, 1))
        _columnsChats.put("muted", TableInfo.Column("muted", "INTEGER", true, 0, null, 1))
        _columnsChats.put("lastSenderId", TableInfo.Column("lastSenderId", "TEXT", false, 0, null,
            1))
        _columnsChats.put("lastSenderName", TableInfo.Column("lastSenderName", "TEXT", false, 0,
            null, 1))
        _columnsChats.put("lastKind", TableInfo.Column("lastKind", "TEXT", false, 0, null, 1))
        _columnsChats.put("lastDurationMs", TableInfo.Column("lastDurationMs", "INTEGER", false, 0,
            null, 1))
        // The default is compared as the string "0". A migration that adds lastListened without
        // DEFAULT 0 would fail here.
        _columnsChats.put("lastListened", TableInfo.Column("lastListened", "INTEGER", true, 0, "0",
            1))
        _columnsChats.put("lastCallMissed", TableInfo.Column("lastCallMissed", "INTEGER", true, 0,
            "0", 1))
        _columnsChats.put("lastCallVideo", TableInfo.Column("lastCallVideo", "INTEGER", true, 0,
            "0", 1))
        _columnsChats.put("lastStatus", TableInfo.Column("lastStatus", "TEXT", false, 0, null, 1))
        _columnsChats.put("peerHasStatus", TableInfo.Column("peerHasStatus", "INTEGER", true, 0,
            "0", 1))
        _columnsChats.put("membersCount", TableInfo.Column("membersCount", "INTEGER", true, 0, "0",
            1))
        _columnsChats.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, "0", 1))
        _columnsChats.put("markedUnread", TableInfo.Column("markedUnread", "INTEGER", true, 0, "0",
            1))
        _columnsChats.put("clearedAt", TableInfo.Column("clearedAt", "INTEGER", false, 0, null, 1))
        _columnsChats.put("peerBlocked", TableInfo.Column("peerBlocked", "INTEGER", true, 0, "0",
            1))
        // The empty sets require chats to have no foreign keys and no indices. An index added to
        // chats by a migration alone would make the comparison fail.
        val _foreignKeysChats: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChats: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChats: TableInfo = TableInfo("chats", _columnsChats, _foreignKeysChats,
            _indicesChats)
        // This reads the real columns, keys and indices of the chats table from the open
        // connection.
        val _existingChats: TableInfo = TableInfo.read(connection, "chats")
        // On a mismatch, Room refuses the open and reports both the expected and the found table
        // descriptions.
        if (!_infoChats.equals(_existingChats)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chats(ru.garsario.garsario.feature.chats.data.db.ChatRow).
              | Expected:
              |""".trimMargin() + _infoChats + """
              |
              | Found:
              |""".trimMargin() + _existingChats)
        }
        val _columnsMessages: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsMessages.put("chatId", TableInfo.Column("chatId", "TEXT", true, 0, null, 1))
        _columnsMessages.put("senderId", TableInfo.Column("senderId", "TEXT", true, 0, null, 1))
        _columnsMessages.put("text", TableInfo.Column("text", "TEXT", false, 0, null, 1))
        _columnsMessages.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            1))
        _columnsMessages.put("sortKey", TableInfo.Column("sortKey", "INTEGER", true, 0, null, 1))
        _columnsMessages.put("senderName", TableInfo.Column("senderName", "TEXT", true, 0, null, 1))
        _columnsMessages.put("senderAvatar", TableInfo.Column("senderAvatar", "TEXT", false, 0,
            null, 1))
        _columnsMessages.put("attachmentsJson", TableInfo.Column("attachmentsJson", "TEXT", true, 0,
            null, 1))
        _columnsMessages.put("replyToId", TableInfo.Column("replyToId", "TEXT", false, 0, null, 1))
        _columnsMessages.put("replyToText", TableInfo.Column("replyToText", "TEXT", false, 0, null,
            1))
        _columnsMessages.put("replyToSender", TableInfo.Column("replyToSender", "TEXT", false, 0,
            null, 1))
        _columnsMessages.put("replyToDeleted", TableInfo.Column("replyToDeleted", "INTEGER", true, 0,
            null, 1))
        _columnsMessages.put("editedAt", TableInfo.Column("editedAt", "INTEGER", false, 0, null, 1))
        _columnsMessages.put("reactionsJson", TableInfo.Column("reactionsJson", "TEXT", false, 0,
            null, 1))
        _columnsMessages.put("forwardedFrom", TableInfo.Column("forwardedFrom", "TEXT", false, 0,
            null, 1))
        _columnsMessages.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsMessages.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        _columnsMessages.put("callJson", TableInfo.Column("callJson", "TEXT", false, 0, null, 1))
        // pending has no default, unlike the chats flags. Every insert must therefore supply a
        // value.
        _columnsMessages.put("pending", TableInfo.Column("pending", "INTEGER", true, 0, null, 1))
        _columnsMessages.put("uploadedJson", TableInfo.Column("uploadedJson", "TEXT", false, 0,
            null, 1))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both indices must exist, be non-unique and list their columns in ascending order,
        // exactly as the CREATE INDEX statements above define them.
        _indicesMessages.add(TableInfo.Index("index_messages_chatId_sortKey", false,
            listOf("chatId", "sortKey"), listOf("ASC", "ASC")))
        _indicesMessages.add(TableInfo.Index("index_messages_pending", false,
            listOf("pending"), listOf("ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages,
            _indicesMessages)
        val _existingMessages: TableInfo = TableInfo.read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(ru.garsario.garsario.feature.chats.data.db.MessageRow).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        val _columnsFavorites: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // This is the only column in the table and also its primary key, at position 1.
        _columnsFavorites.put("chatId", TableInfo.Column("chatId", "TEXT", true, 1, null, 1))
        val _foreignKeysFavorites: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavorites: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFavorites: TableInfo = TableInfo("chat_favorites", _columnsFavorites,
            _foreignKeysFavorites, _indicesFavorites)
        val _existingFavorites: TableInfo = TableInfo.read(connection, "chat_favorites")
        if (!_infoFavorites.equals(_existingFavorites)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chat_favorites(ru.garsario.garsario.feature.chats.data.db.FavoriteChatRow).
              | Expected:
              |""".trimMargin() + _infoFavorites + """
              |
              | Found:
              |""".trimMargin() + _existingFavorites)
        }
        // All three tables matched, so the open goes ahead.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no shadow tables and no views, so only writes to these three tables notify
   * observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "chats", "messages",
        "chat_favorites")
  }

  /**
   * The false flag matches the empty foreign-key sets declared in onValidateSchema.
   */
  public override fun clearAllTables() {
    super.performClear(false, "chats", "messages", "chat_favorites")
  }

  /**
   * Maps each DAO interface to the type converter classes its implementation needs, so Room can
   * check that they are supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ChatsDao::class, ChatsDao_Impl.requiredConverters)
    _typeConvertersMap.put(MessagesDao::class, MessagesDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The set is empty, so no auto migrations run. Upgrades rely on the migrations passed to
   * addMigrations.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily built instance on every call.
   */
  public override fun chats(): ChatsDao = _chatsDao.value

  public override fun messages(): MessagesDao = _messagesDao.value
}
