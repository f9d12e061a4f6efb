package ru.garsario.garsario.feature.chats.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Колонки, добавляемые в `chats` при переходе с версии 1 на 2.
 */
private val CHATS_COLUMNS_V2: List<String> = listOf(
    "`lastSenderId` TEXT",
    "`lastSenderName` TEXT",
    "`lastKind` TEXT",
    "`lastDurationMs` INTEGER",
    "`lastListened` INTEGER NOT NULL DEFAULT 0",
    "`lastCallMissed` INTEGER NOT NULL DEFAULT 0",
    "`lastCallVideo` INTEGER NOT NULL DEFAULT 0",
    "`lastStatus` TEXT",
    "`peerHasStatus` INTEGER NOT NULL DEFAULT 0",
    "`membersCount` INTEGER NOT NULL DEFAULT 0",
)

/** Версия 1 → 2: новые колонки в `chats` и таблица `chat_favorites`. */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite adds one column per ALTER TABLE, so each entry runs on its own; NOT NULL columns
        // need the DEFAULT 0 so existing rows get a value.
        CHATS_COLUMNS_V2.forEach { ddl ->
            db.execSQL("ALTER TABLE `chats` ADD COLUMN $ddl")
        }
        // IF NOT EXISTS lets this step succeed when the table is already present.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `chat_favorites` (`chatId` TEXT NOT NULL, PRIMARY KEY(`chatId`))",
        )
    }
}

/**
 * Колонки, добавляемые в `chats` при переходе с версии 2 на 3: архивный, помеченный
 * непрочитанным, очищенный, партнёр заблокирован.
 */
private val CHATS_COLUMNS_V3: List<String> = listOf(
    "`archived` INTEGER NOT NULL DEFAULT 0",
    "`markedUnread` INTEGER NOT NULL DEFAULT 0",
    "`clearedAt` INTEGER",
    "`peerBlocked` INTEGER NOT NULL DEFAULT 0",
)

/** Версия 2 → 3: новые колонки в `chats`. */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        CHATS_COLUMNS_V3.forEach { ddl ->
            db.execSQL("ALTER TABLE `chats` ADD COLUMN $ddl")
        }
    }
}

/**
 * Room chains these as 1→2→3; a missing step leaves no upgrade path from that version.
 */
val CHAT_DB_MIGRATIONS = arrayOf(MIGRATION_1_2, MIGRATION_2_3)
