package ru.garsario.garsario.feature.chats.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ChatsDao_Impl(
  __db: RoomDatabase,
) : ChatsDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfChatRow: EntityInsertAdapter<ChatRow>

  private val __insertAdapterOfFavoriteChatRow: EntityInsertAdapter<FavoriteChatRow>

  init {
    this.__db = __db
    this.__insertAdapterOfChatRow = object : EntityInsertAdapter<ChatRow>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `chats` (`id`,`position`,`type`,`title`,`avatarUrl`,`peerId`,`systemKey`,`isPrivate`,`familyId`,`lastText`,`lastAt`,`unread`,`pinned`,`muted`,`lastSenderId`,`lastSenderName`,`lastKind`,`lastDurationMs`,`lastListened`,`lastCallMissed`,`lastCallVideo`,`lastStatus`,`peerHasStatus`,`membersCount`,`archived`,`markedUnread`,`clearedAt`,`peerBlocked`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChatRow) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.position.toLong())
        statement.bindText(3, entity.type)
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpTitle)
        }
        val _tmpAvatarUrl: String? = entity.avatarUrl
        if (_tmpAvatarUrl == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpAvatarUrl)
        }
        val _tmpPeerId: String? = entity.peerId
        if (_tmpPeerId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPeerId)
        }
        val _tmpSystemKey: String? = entity.systemKey
        if (_tmpSystemKey == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSystemKey)
        }
        val _tmp: Int = if (entity.isPrivate) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        val _tmpFamilyId: String? = entity.familyId
        if (_tmpFamilyId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpFamilyId)
        }
        val _tmpLastText: String? = entity.lastText
        if (_tmpLastText == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpLastText)
        }
        val _tmpLastAt: Long? = entity.lastAt
        if (_tmpLastAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpLastAt)
        }
        statement.bindLong(12, entity.unread.toLong())
        val _tmp_1: Int = if (entity.pinned) 1 else 0
        statement.bindLong(13, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.muted) 1 else 0
        statement.bindLong(14, _tmp_2.toLong())
        val _tmpLastSenderId: String? = entity.lastSenderId
        if (_tmpLastSenderId == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpLastSenderId)
        }
        val _tmpLastSenderName: String? = entity.lastSenderName
        if (_tmpLastSenderName == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpLastSenderName)
        }
        val _tmpLastKind: String? = entity.lastKind
        if (_tmpLastKind == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpLastKind)
        }
        val _tmpLastDurationMs: Long? = entity.lastDurationMs
        if (_tmpLastDurationMs == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpLastDurationMs)
        }
        val _tmp_3: Int = if (entity.lastListened) 1 else 0
        statement.bindLong(19, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.lastCallMissed) 1 else 0
        statement.bindLong(20, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.lastCallVideo) 1 else 0
        statement.bindLong(21, _tmp_5.toLong())
        val _tmpLastStatus: String? = entity.lastStatus
        if (_tmpLastStatus == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpLastStatus)
        }
        val _tmp_6: Int = if (entity.peerHasStatus) 1 else 0
        statement.bindLong(23, _tmp_6.toLong())
        statement.bindLong(24, entity.membersCount.toLong())
        val _tmp_7: Int = if (entity.archived) 1 else 0
        statement.bindLong(25, _tmp_7.toLong())
        val _tmp_8: Int = if (entity.markedUnread) 1 else 0
        statement.bindLong(26, _tmp_8.toLong())
        val _tmpClearedAt: Long? = entity.clearedAt
        if (_tmpClearedAt == null) {
          statement.bindNull(27)
        } else {
          statement.bindLong(27, _tmpClearedAt)
        }
        val _tmp_9: Int = if (entity.peerBlocked) 1 else 0
        statement.bindLong(28, _tmp_9.toLong())
      }
    }
    this.__insertAdapterOfFavoriteChatRow = object : EntityInsertAdapter<FavoriteChatRow>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `chat_favorites` (`chatId`) VALUES (?)"

      protected override fun bind(statement: SQLiteStatement, entity: FavoriteChatRow) {
        statement.bindText(1, entity.chatId)
      }
    }
  }

  public override suspend fun insertAll(rows: List<ChatRow>): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfChatRow.insert(_connection, rows)
  }

  public override suspend fun addFavorites(rows: List<FavoriteChatRow>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFavoriteChatRow.insert(_connection, rows)
  }

  // Runs the interface's default implementation inside a single transaction.
  public override suspend fun replaceAll(rows: List<ChatRow>): Unit =
      performInTransactionSuspending(__db) {
    super@ChatsDao_Impl.replaceAll(rows)
  }

  public override fun observeNewChatActivity093(ownerId: String, sinceMs: Long): Flow<List<ChatMineRow>> {
    val _sql: String = """
        |SELECT m.chatId, COUNT(*) AS mine, MAX(m.createdAt) AS lastMineAt
        |        FROM messages m INNER JOIN chats c ON c.id = m.chatId
        |        WHERE m.senderId = ? AND m.pending = 0 AND m.type IN ('text', 'media')
        |        AND m.createdAt >= ? AND (c.clearedAt IS NULL OR m.createdAt > c.clearedAt)
        |        GROUP BY m.chatId
        """.trimMargin()
    return createFlow(__db, false, arrayOf("messages", "chats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sinceMs)
        val _result: MutableList<ChatMineRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatMineRow
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(0)
          val _tmpMine: Int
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

  public override fun observeAll(): Flow<List<ChatRow>> {
    val _sql: String = "SELECT * FROM chats ORDER BY position"
    return createFlow(__db, false, arrayOf("chats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfSystemKey: Int = getColumnIndexOrThrow(_stmt, "systemKey")
        val _columnIndexOfIsPrivate: Int = getColumnIndexOrThrow(_stmt, "isPrivate")
        val _columnIndexOfFamilyId: Int = getColumnIndexOrThrow(_stmt, "familyId")
        val _columnIndexOfLastText: Int = getColumnIndexOrThrow(_stmt, "lastText")
        val _columnIndexOfLastAt: Int = getColumnIndexOrThrow(_stmt, "lastAt")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfLastSenderId: Int = getColumnIndexOrThrow(_stmt, "lastSenderId")
        val _columnIndexOfLastSenderName: Int = getColumnIndexOrThrow(_stmt, "lastSenderName")
        val _columnIndexOfLastKind: Int = getColumnIndexOrThrow(_stmt, "lastKind")
        val _columnIndexOfLastDurationMs: Int = getColumnIndexOrThrow(_stmt, "lastDurationMs")
        val _columnIndexOfLastListened: Int = getColumnIndexOrThrow(_stmt, "lastListened")
        val _columnIndexOfLastCallMissed: Int = getColumnIndexOrThrow(_stmt, "lastCallMissed")
        val _columnIndexOfLastCallVideo: Int = getColumnIndexOrThrow(_stmt, "lastCallVideo")
        val _columnIndexOfLastStatus: Int = getColumnIndexOrThrow(_stmt, "lastStatus")
        val _columnIndexOfPeerHasStatus: Int = getColumnIndexOrThrow(_stmt, "peerHasStatus")
        val _columnIndexOfMembersCount: Int = getColumnIndexOrThrow(_stmt, "membersCount")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfMarkedUnread: Int = getColumnIndexOrThrow(_stmt, "markedUnread")
        val _columnIndexOfClearedAt: Int = getColumnIndexOrThrow(_stmt, "clearedAt")
        val _columnIndexOfPeerBlocked: Int = getColumnIndexOrThrow(_stmt, "peerBlocked")
        val _result: MutableList<ChatRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpAvatarUrl: String?
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          }
          val _tmpPeerId: String?
          if (_stmt.isNull(_columnIndexOfPeerId)) {
            _tmpPeerId = null
          } else {
            _tmpPeerId = _stmt.getText(_columnIndexOfPeerId)
          }
          val _tmpSystemKey: String?
          if (_stmt.isNull(_columnIndexOfSystemKey)) {
            _tmpSystemKey = null
          } else {
            _tmpSystemKey = _stmt.getText(_columnIndexOfSystemKey)
          }
          val _tmpIsPrivate: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPrivate).toInt()
          _tmpIsPrivate = _tmp != 0
          val _tmpFamilyId: String?
          if (_stmt.isNull(_columnIndexOfFamilyId)) {
            _tmpFamilyId = null
          } else {
            _tmpFamilyId = _stmt.getText(_columnIndexOfFamilyId)
          }
          val _tmpLastText: String?
          if (_stmt.isNull(_columnIndexOfLastText)) {
            _tmpLastText = null
          } else {
            _tmpLastText = _stmt.getText(_columnIndexOfLastText)
          }
          val _tmpLastAt: Long?
          if (_stmt.isNull(_columnIndexOfLastAt)) {
            _tmpLastAt = null
          } else {
            _tmpLastAt = _stmt.getLong(_columnIndexOfLastAt)
          }
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpPinned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp_1 != 0
          val _tmpMuted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp_2 != 0
          val _tmpLastSenderId: String?
          if (_stmt.isNull(_columnIndexOfLastSenderId)) {
            _tmpLastSenderId = null
          } else {
            _tmpLastSenderId = _stmt.getText(_columnIndexOfLastSenderId)
          }
          val _tmpLastSenderName: String?
          if (_stmt.isNull(_columnIndexOfLastSenderName)) {
            _tmpLastSenderName = null
          } else {
            _tmpLastSenderName = _stmt.getText(_columnIndexOfLastSenderName)
          }
          val _tmpLastKind: String?
          if (_stmt.isNull(_columnIndexOfLastKind)) {
            _tmpLastKind = null
          } else {
            _tmpLastKind = _stmt.getText(_columnIndexOfLastKind)
          }
          val _tmpLastDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfLastDurationMs)) {
            _tmpLastDurationMs = null
          } else {
            _tmpLastDurationMs = _stmt.getLong(_columnIndexOfLastDurationMs)
          }
          val _tmpLastListened: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLastListened).toInt()
          _tmpLastListened = _tmp_3 != 0
          val _tmpLastCallMissed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfLastCallMissed).toInt()
          _tmpLastCallMissed = _tmp_4 != 0
          val _tmpLastCallVideo: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfLastCallVideo).toInt()
          _tmpLastCallVideo = _tmp_5 != 0
          val _tmpLastStatus: String?
          if (_stmt.isNull(_columnIndexOfLastStatus)) {
            _tmpLastStatus = null
          } else {
            _tmpLastStatus = _stmt.getText(_columnIndexOfLastStatus)
          }
          val _tmpPeerHasStatus: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfPeerHasStatus).toInt()
          _tmpPeerHasStatus = _tmp_6 != 0
          val _tmpMembersCount: Int
          _tmpMembersCount = _stmt.getLong(_columnIndexOfMembersCount).toInt()
          val _tmpArchived: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp_7 != 0
          val _tmpMarkedUnread: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfMarkedUnread).toInt()
          _tmpMarkedUnread = _tmp_8 != 0
          val _tmpClearedAt: Long?
          if (_stmt.isNull(_columnIndexOfClearedAt)) {
            _tmpClearedAt = null
          } else {
            _tmpClearedAt = _stmt.getLong(_columnIndexOfClearedAt)
          }
          val _tmpPeerBlocked: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfPeerBlocked).toInt()
          _tmpPeerBlocked = _tmp_9 != 0
          _item =
              ChatRow(_tmpId,_tmpPosition,_tmpType,_tmpTitle,_tmpAvatarUrl,_tmpPeerId,_tmpSystemKey,_tmpIsPrivate,_tmpFamilyId,_tmpLastText,_tmpLastAt,_tmpUnread,_tmpPinned,_tmpMuted,_tmpLastSenderId,_tmpLastSenderName,_tmpLastKind,_tmpLastDurationMs,_tmpLastListened,_tmpLastCallMissed,_tmpLastCallVideo,_tmpLastStatus,_tmpPeerHasStatus,_tmpMembersCount,_tmpArchived,_tmpMarkedUnread,_tmpClearedAt,_tmpPeerBlocked)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<ChatRow> {
    val _sql: String = "SELECT * FROM chats ORDER BY position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfSystemKey: Int = getColumnIndexOrThrow(_stmt, "systemKey")
        val _columnIndexOfIsPrivate: Int = getColumnIndexOrThrow(_stmt, "isPrivate")
        val _columnIndexOfFamilyId: Int = getColumnIndexOrThrow(_stmt, "familyId")
        val _columnIndexOfLastText: Int = getColumnIndexOrThrow(_stmt, "lastText")
        val _columnIndexOfLastAt: Int = getColumnIndexOrThrow(_stmt, "lastAt")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfLastSenderId: Int = getColumnIndexOrThrow(_stmt, "lastSenderId")
        val _columnIndexOfLastSenderName: Int = getColumnIndexOrThrow(_stmt, "lastSenderName")
        val _columnIndexOfLastKind: Int = getColumnIndexOrThrow(_stmt, "lastKind")
        val _columnIndexOfLastDurationMs: Int = getColumnIndexOrThrow(_stmt, "lastDurationMs")
        val _columnIndexOfLastListened: Int = getColumnIndexOrThrow(_stmt, "lastListened")
        val _columnIndexOfLastCallMissed: Int = getColumnIndexOrThrow(_stmt, "lastCallMissed")
        val _columnIndexOfLastCallVideo: Int = getColumnIndexOrThrow(_stmt, "lastCallVideo")
        val _columnIndexOfLastStatus: Int = getColumnIndexOrThrow(_stmt, "lastStatus")
        val _columnIndexOfPeerHasStatus: Int = getColumnIndexOrThrow(_stmt, "peerHasStatus")
        val _columnIndexOfMembersCount: Int = getColumnIndexOrThrow(_stmt, "membersCount")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfMarkedUnread: Int = getColumnIndexOrThrow(_stmt, "markedUnread")
        val _columnIndexOfClearedAt: Int = getColumnIndexOrThrow(_stmt, "clearedAt")
        val _columnIndexOfPeerBlocked: Int = getColumnIndexOrThrow(_stmt, "peerBlocked")
        val _result: MutableList<ChatRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpAvatarUrl: String?
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          }
          val _tmpPeerId: String?
          if (_stmt.isNull(_columnIndexOfPeerId)) {
            _tmpPeerId = null
          } else {
            _tmpPeerId = _stmt.getText(_columnIndexOfPeerId)
          }
          val _tmpSystemKey: String?
          if (_stmt.isNull(_columnIndexOfSystemKey)) {
            _tmpSystemKey = null
          } else {
            _tmpSystemKey = _stmt.getText(_columnIndexOfSystemKey)
          }
          val _tmpIsPrivate: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPrivate).toInt()
          _tmpIsPrivate = _tmp != 0
          val _tmpFamilyId: String?
          if (_stmt.isNull(_columnIndexOfFamilyId)) {
            _tmpFamilyId = null
          } else {
            _tmpFamilyId = _stmt.getText(_columnIndexOfFamilyId)
          }
          val _tmpLastText: String?
          if (_stmt.isNull(_columnIndexOfLastText)) {
            _tmpLastText = null
          } else {
            _tmpLastText = _stmt.getText(_columnIndexOfLastText)
          }
          val _tmpLastAt: Long?
          if (_stmt.isNull(_columnIndexOfLastAt)) {
            _tmpLastAt = null
          } else {
            _tmpLastAt = _stmt.getLong(_columnIndexOfLastAt)
          }
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpPinned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp_1 != 0
          val _tmpMuted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp_2 != 0
          val _tmpLastSenderId: String?
          if (_stmt.isNull(_columnIndexOfLastSenderId)) {
            _tmpLastSenderId = null
          } else {
            _tmpLastSenderId = _stmt.getText(_columnIndexOfLastSenderId)
          }
          val _tmpLastSenderName: String?
          if (_stmt.isNull(_columnIndexOfLastSenderName)) {
            _tmpLastSenderName = null
          } else {
            _tmpLastSenderName = _stmt.getText(_columnIndexOfLastSenderName)
          }
          val _tmpLastKind: String?
          if (_stmt.isNull(_columnIndexOfLastKind)) {
            _tmpLastKind = null
          } else {
            _tmpLastKind = _stmt.getText(_columnIndexOfLastKind)
          }
          val _tmpLastDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfLastDurationMs)) {
            _tmpLastDurationMs = null
          } else {
            _tmpLastDurationMs = _stmt.getLong(_columnIndexOfLastDurationMs)
          }
          val _tmpLastListened: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLastListened).toInt()
          _tmpLastListened = _tmp_3 != 0
          val _tmpLastCallMissed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfLastCallMissed).toInt()
          _tmpLastCallMissed = _tmp_4 != 0
          val _tmpLastCallVideo: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfLastCallVideo).toInt()
          _tmpLastCallVideo = _tmp_5 != 0
          val _tmpLastStatus: String?
          if (_stmt.isNull(_columnIndexOfLastStatus)) {
            _tmpLastStatus = null
          } else {
            _tmpLastStatus = _stmt.getText(_columnIndexOfLastStatus)
          }
          val _tmpPeerHasStatus: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfPeerHasStatus).toInt()
          _tmpPeerHasStatus = _tmp_6 != 0
          val _tmpMembersCount: Int
          _tmpMembersCount = _stmt.getLong(_columnIndexOfMembersCount).toInt()
          val _tmpArchived: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp_7 != 0
          val _tmpMarkedUnread: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfMarkedUnread).toInt()
          _tmpMarkedUnread = _tmp_8 != 0
          val _tmpClearedAt: Long?
          if (_stmt.isNull(_columnIndexOfClearedAt)) {
            _tmpClearedAt = null
          } else {
            _tmpClearedAt = _stmt.getLong(_columnIndexOfClearedAt)
          }
          val _tmpPeerBlocked: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfPeerBlocked).toInt()
          _tmpPeerBlocked = _tmp_9 != 0
          _item =
              ChatRow(_tmpId,_tmpPosition,_tmpType,_tmpTitle,_tmpAvatarUrl,_tmpPeerId,_tmpSystemKey,_tmpIsPrivate,_tmpFamilyId,_tmpLastText,_tmpLastAt,_tmpUnread,_tmpPinned,_tmpMuted,_tmpLastSenderId,_tmpLastSenderName,_tmpLastKind,_tmpLastDurationMs,_tmpLastListened,_tmpLastCallMissed,_tmpLastCallVideo,_tmpLastStatus,_tmpPeerHasStatus,_tmpMembersCount,_tmpArchived,_tmpMarkedUnread,_tmpClearedAt,_tmpPeerBlocked)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(id: String): ChatRow? {
    val _sql: String = "SELECT * FROM chats WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfSystemKey: Int = getColumnIndexOrThrow(_stmt, "systemKey")
        val _columnIndexOfIsPrivate: Int = getColumnIndexOrThrow(_stmt, "isPrivate")
        val _columnIndexOfFamilyId: Int = getColumnIndexOrThrow(_stmt, "familyId")
        val _columnIndexOfLastText: Int = getColumnIndexOrThrow(_stmt, "lastText")
        val _columnIndexOfLastAt: Int = getColumnIndexOrThrow(_stmt, "lastAt")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfLastSenderId: Int = getColumnIndexOrThrow(_stmt, "lastSenderId")
        val _columnIndexOfLastSenderName: Int = getColumnIndexOrThrow(_stmt, "lastSenderName")
        val _columnIndexOfLastKind: Int = getColumnIndexOrThrow(_stmt, "lastKind")
        val _columnIndexOfLastDurationMs: Int = getColumnIndexOrThrow(_stmt, "lastDurationMs")
        val _columnIndexOfLastListened: Int = getColumnIndexOrThrow(_stmt, "lastListened")
        val _columnIndexOfLastCallMissed: Int = getColumnIndexOrThrow(_stmt, "lastCallMissed")
        val _columnIndexOfLastCallVideo: Int = getColumnIndexOrThrow(_stmt, "lastCallVideo")
        val _columnIndexOfLastStatus: Int = getColumnIndexOrThrow(_stmt, "lastStatus")
        val _columnIndexOfPeerHasStatus: Int = getColumnIndexOrThrow(_stmt, "peerHasStatus")
        val _columnIndexOfMembersCount: Int = getColumnIndexOrThrow(_stmt, "membersCount")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfMarkedUnread: Int = getColumnIndexOrThrow(_stmt, "markedUnread")
        val _columnIndexOfClearedAt: Int = getColumnIndexOrThrow(_stmt, "clearedAt")
        val _columnIndexOfPeerBlocked: Int = getColumnIndexOrThrow(_stmt, "peerBlocked")
        val _result: ChatRow?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpAvatarUrl: String?
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          }
          val _tmpPeerId: String?
          if (_stmt.isNull(_columnIndexOfPeerId)) {
            _tmpPeerId = null
          } else {
            _tmpPeerId = _stmt.getText(_columnIndexOfPeerId)
          }
          val _tmpSystemKey: String?
          if (_stmt.isNull(_columnIndexOfSystemKey)) {
            _tmpSystemKey = null
          } else {
            _tmpSystemKey = _stmt.getText(_columnIndexOfSystemKey)
          }
          val _tmpIsPrivate: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPrivate).toInt()
          _tmpIsPrivate = _tmp != 0
          val _tmpFamilyId: String?
          if (_stmt.isNull(_columnIndexOfFamilyId)) {
            _tmpFamilyId = null
          } else {
            _tmpFamilyId = _stmt.getText(_columnIndexOfFamilyId)
          }
          val _tmpLastText: String?
          if (_stmt.isNull(_columnIndexOfLastText)) {
            _tmpLastText = null
          } else {
            _tmpLastText = _stmt.getText(_columnIndexOfLastText)
          }
          val _tmpLastAt: Long?
          if (_stmt.isNull(_columnIndexOfLastAt)) {
            _tmpLastAt = null
          } else {
            _tmpLastAt = _stmt.getLong(_columnIndexOfLastAt)
          }
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpPinned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp_1 != 0
          val _tmpMuted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp_2 != 0
          val _tmpLastSenderId: String?
          if (_stmt.isNull(_columnIndexOfLastSenderId)) {
            _tmpLastSenderId = null
          } else {
            _tmpLastSenderId = _stmt.getText(_columnIndexOfLastSenderId)
          }
          val _tmpLastSenderName: String?
          if (_stmt.isNull(_columnIndexOfLastSenderName)) {
            _tmpLastSenderName = null
          } else {
            _tmpLastSenderName = _stmt.getText(_columnIndexOfLastSenderName)
          }
          val _tmpLastKind: String?
          if (_stmt.isNull(_columnIndexOfLastKind)) {
            _tmpLastKind = null
          } else {
            _tmpLastKind = _stmt.getText(_columnIndexOfLastKind)
          }
          val _tmpLastDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfLastDurationMs)) {
            _tmpLastDurationMs = null
          } else {
            _tmpLastDurationMs = _stmt.getLong(_columnIndexOfLastDurationMs)
          }
          val _tmpLastListened: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLastListened).toInt()
          _tmpLastListened = _tmp_3 != 0
          val _tmpLastCallMissed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfLastCallMissed).toInt()
          _tmpLastCallMissed = _tmp_4 != 0
          val _tmpLastCallVideo: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfLastCallVideo).toInt()
          _tmpLastCallVideo = _tmp_5 != 0
          val _tmpLastStatus: String?
          if (_stmt.isNull(_columnIndexOfLastStatus)) {
            _tmpLastStatus = null
          } else {
            _tmpLastStatus = _stmt.getText(_columnIndexOfLastStatus)
          }
          val _tmpPeerHasStatus: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfPeerHasStatus).toInt()
          _tmpPeerHasStatus = _tmp_6 != 0
          val _tmpMembersCount: Int
          _tmpMembersCount = _stmt.getLong(_columnIndexOfMembersCount).toInt()
          val _tmpArchived: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp_7 != 0
          val _tmpMarkedUnread: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfMarkedUnread).toInt()
          _tmpMarkedUnread = _tmp_8 != 0
          val _tmpClearedAt: Long?
          if (_stmt.isNull(_columnIndexOfClearedAt)) {
            _tmpClearedAt = null
          } else {
            _tmpClearedAt = _stmt.getLong(_columnIndexOfClearedAt)
          }
          val _tmpPeerBlocked: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfPeerBlocked).toInt()
          _tmpPeerBlocked = _tmp_9 != 0
          _result =
              ChatRow(_tmpId,_tmpPosition,_tmpType,_tmpTitle,_tmpAvatarUrl,_tmpPeerId,_tmpSystemKey,_tmpIsPrivate,_tmpFamilyId,_tmpLastText,_tmpLastAt,_tmpUnread,_tmpPinned,_tmpMuted,_tmpLastSenderId,_tmpLastSenderName,_tmpLastKind,_tmpLastDurationMs,_tmpLastListened,_tmpLastCallMissed,_tmpLastCallVideo,_tmpLastStatus,_tmpPeerHasStatus,_tmpMembersCount,_tmpArchived,_tmpMarkedUnread,_tmpClearedAt,_tmpPeerBlocked)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observe(id: String): Flow<ChatRow?> {
    val _sql: String = "SELECT * FROM chats WHERE id = ?"
    return createFlow(__db, false, arrayOf("chats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfSystemKey: Int = getColumnIndexOrThrow(_stmt, "systemKey")
        val _columnIndexOfIsPrivate: Int = getColumnIndexOrThrow(_stmt, "isPrivate")
        val _columnIndexOfFamilyId: Int = getColumnIndexOrThrow(_stmt, "familyId")
        val _columnIndexOfLastText: Int = getColumnIndexOrThrow(_stmt, "lastText")
        val _columnIndexOfLastAt: Int = getColumnIndexOrThrow(_stmt, "lastAt")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfLastSenderId: Int = getColumnIndexOrThrow(_stmt, "lastSenderId")
        val _columnIndexOfLastSenderName: Int = getColumnIndexOrThrow(_stmt, "lastSenderName")
        val _columnIndexOfLastKind: Int = getColumnIndexOrThrow(_stmt, "lastKind")
        val _columnIndexOfLastDurationMs: Int = getColumnIndexOrThrow(_stmt, "lastDurationMs")
        val _columnIndexOfLastListened: Int = getColumnIndexOrThrow(_stmt, "lastListened")
        val _columnIndexOfLastCallMissed: Int = getColumnIndexOrThrow(_stmt, "lastCallMissed")
        val _columnIndexOfLastCallVideo: Int = getColumnIndexOrThrow(_stmt, "lastCallVideo")
        val _columnIndexOfLastStatus: Int = getColumnIndexOrThrow(_stmt, "lastStatus")
        val _columnIndexOfPeerHasStatus: Int = getColumnIndexOrThrow(_stmt, "peerHasStatus")
        val _columnIndexOfMembersCount: Int = getColumnIndexOrThrow(_stmt, "membersCount")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfMarkedUnread: Int = getColumnIndexOrThrow(_stmt, "markedUnread")
        val _columnIndexOfClearedAt: Int = getColumnIndexOrThrow(_stmt, "clearedAt")
        val _columnIndexOfPeerBlocked: Int = getColumnIndexOrThrow(_stmt, "peerBlocked")
        val _result: ChatRow?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpAvatarUrl: String?
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          }
          val _tmpPeerId: String?
          if (_stmt.isNull(_columnIndexOfPeerId)) {
            _tmpPeerId = null
          } else {
            _tmpPeerId = _stmt.getText(_columnIndexOfPeerId)
          }
          val _tmpSystemKey: String?
          if (_stmt.isNull(_columnIndexOfSystemKey)) {
            _tmpSystemKey = null
          } else {
            _tmpSystemKey = _stmt.getText(_columnIndexOfSystemKey)
          }
          val _tmpIsPrivate: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPrivate).toInt()
          _tmpIsPrivate = _tmp != 0
          val _tmpFamilyId: String?
          if (_stmt.isNull(_columnIndexOfFamilyId)) {
            _tmpFamilyId = null
          } else {
            _tmpFamilyId = _stmt.getText(_columnIndexOfFamilyId)
          }
          val _tmpLastText: String?
          if (_stmt.isNull(_columnIndexOfLastText)) {
            _tmpLastText = null
          } else {
            _tmpLastText = _stmt.getText(_columnIndexOfLastText)
          }
          val _tmpLastAt: Long?
          if (_stmt.isNull(_columnIndexOfLastAt)) {
            _tmpLastAt = null
          } else {
            _tmpLastAt = _stmt.getLong(_columnIndexOfLastAt)
          }
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpPinned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp_1 != 0
          val _tmpMuted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp_2 != 0
          val _tmpLastSenderId: String?
          if (_stmt.isNull(_columnIndexOfLastSenderId)) {
            _tmpLastSenderId = null
          } else {
            _tmpLastSenderId = _stmt.getText(_columnIndexOfLastSenderId)
          }
          val _tmpLastSenderName: String?
          if (_stmt.isNull(_columnIndexOfLastSenderName)) {
            _tmpLastSenderName = null
          } else {
            _tmpLastSenderName = _stmt.getText(_columnIndexOfLastSenderName)
          }
          val _tmpLastKind: String?
          if (_stmt.isNull(_columnIndexOfLastKind)) {
            _tmpLastKind = null
          } else {
            _tmpLastKind = _stmt.getText(_columnIndexOfLastKind)
          }
          val _tmpLastDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfLastDurationMs)) {
            _tmpLastDurationMs = null
          } else {
            _tmpLastDurationMs = _stmt.getLong(_columnIndexOfLastDurationMs)
          }
          val _tmpLastListened: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLastListened).toInt()
          _tmpLastListened = _tmp_3 != 0
          val _tmpLastCallMissed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfLastCallMissed).toInt()
          _tmpLastCallMissed = _tmp_4 != 0
          val _tmpLastCallVideo: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfLastCallVideo).toInt()
          _tmpLastCallVideo = _tmp_5 != 0
          val _tmpLastStatus: String?
          if (_stmt.isNull(_columnIndexOfLastStatus)) {
            _tmpLastStatus = null
          } else {
            _tmpLastStatus = _stmt.getText(_columnIndexOfLastStatus)
          }
          val _tmpPeerHasStatus: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfPeerHasStatus).toInt()
          _tmpPeerHasStatus = _tmp_6 != 0
          val _tmpMembersCount: Int
          _tmpMembersCount = _stmt.getLong(_columnIndexOfMembersCount).toInt()
          val _tmpArchived: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp_7 != 0
          val _tmpMarkedUnread: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfMarkedUnread).toInt()
          _tmpMarkedUnread = _tmp_8 != 0
          val _tmpClearedAt: Long?
          if (_stmt.isNull(_columnIndexOfClearedAt)) {
            _tmpClearedAt = null
          } else {
            _tmpClearedAt = _stmt.getLong(_columnIndexOfClearedAt)
          }
          val _tmpPeerBlocked: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfPeerBlocked).toInt()
          _tmpPeerBlocked = _tmp_9 != 0
          _result =
              ChatRow(_tmpId,_tmpPosition,_tmpType,_tmpTitle,_tmpAvatarUrl,_tmpPeerId,_tmpSystemKey,_tmpIsPrivate,_tmpFamilyId,_tmpLastText,_tmpLastAt,_tmpUnread,_tmpPinned,_tmpMuted,_tmpLastSenderId,_tmpLastSenderName,_tmpLastKind,_tmpLastDurationMs,_tmpLastListened,_tmpLastCallMissed,_tmpLastCallVideo,_tmpLastStatus,_tmpPeerHasStatus,_tmpMembersCount,_tmpArchived,_tmpMarkedUnread,_tmpClearedAt,_tmpPeerBlocked)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun senderName(senderId: String): String? {
    val _sql: String =
        "SELECT senderName FROM messages WHERE senderId = ? AND senderName != '' ORDER BY createdAt DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, senderId)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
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

  public override fun observeFavorites(): Flow<List<String>> {
    val _sql: String = "SELECT chatId FROM chat_favorites"
    return createFlow(__db, false, arrayOf("chat_favorites")) { _connection ->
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

  public override suspend fun clear() {
    val _sql: String = "DELETE FROM chats"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun clearForCapturedLogout() {
    val _sql: String = "DELETE FROM chats"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setUnread(id: String, unread: Int): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE chats SET unread = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, unread.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun setPinned(id: String, pinned: Boolean): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE chats SET pinned = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (pinned) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun setMuted(id: String, muted: Boolean): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE chats SET muted = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (muted) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun setArchived(id: String, archived: Boolean): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE chats SET archived = ?, pinned = CASE WHEN ? THEN 0 ELSE pinned END WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (archived) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      val _tmp_1: Int = if (archived) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_1.toLong())
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun setMarkedUnread(id: String, marked: Boolean): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE chats SET markedUnread = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (marked) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun setPeerBlocked(peerId: String, blocked: Boolean): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE chats SET peerBlocked = ? WHERE peerId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (blocked) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, peerId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun markCleared(id: String, at: Long): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String =
        "UPDATE chats SET clearedAt = ?, unread = 0, markedUnread = 0, lastText = NULL, lastAt = NULL, lastSenderId = NULL, lastSenderName = NULL, lastKind = NULL, lastStatus = NULL WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM chats WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun removeFavorites(ids: List<String>): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM chat_favorites WHERE chatId IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clearFavorites(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM chat_favorites"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override fun clearFavoritesForCapturedLogout() {
    val _sql: String = "DELETE FROM chat_favorites"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
