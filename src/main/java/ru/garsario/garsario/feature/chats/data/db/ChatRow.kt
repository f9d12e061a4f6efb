/*
 * Stores one chat-list entry as a Room row in the "chats" table and converts it to and from the
 * ChatSummary model. Time fields travel as epoch milliseconds in the row and as Instant in the
 * model. The position column exists only on the row: from takes it from the caller, and toModel
 * drops it.
 */
package ru.garsario.garsario.feature.chats.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * The primary key id means one row per chat id. Trailing parameters have Kotlin defaults, so they
 * can be omitted when constructing a row directly, but Room still maps every field to a column.
 */
@Entity(tableName = "chats")
data class ChatRow(
    @PrimaryKey val id: String,
    val position: Int,
    val type: String,
    val title: String?,
    val avatarUrl: String?,
    val peerId: String?,
    val systemKey: String?,
    val isPrivate: Boolean,
    val familyId: String?,
    val lastText: String?,
    val lastAt: Long?,
    val unread: Int,
    val pinned: Boolean,
    val muted: Boolean,
    val lastSenderId: String? = null,
    val lastSenderName: String? = null,
    val lastKind: String? = null,
    val lastDurationMs: Long? = null,
    val lastListened: Boolean = false,
    val lastCallMissed: Boolean = false,
    val lastCallVideo: Boolean = false,
    val lastStatus: String? = null,
    val peerHasStatus: Boolean = false,
    val membersCount: Int = 0,
    val archived: Boolean = false,
    val markedUnread: Boolean = false,
    val clearedAt: Long? = null,
    val peerBlocked: Boolean = false,
) {
    /**
     * Copies each column one to one. The two nullable millisecond fields become Instant through
     * ofEpochMilli, and null stays null; for example, lastAt = 0 maps to 1970-01-01T00:00:00Z.
     */
    fun toModel(): ChatSummary = ChatSummary(
        id = id,
        type = type,
        title = title,
        avatarUrl = avatarUrl,
        peerId = peerId,
        systemKey = systemKey,
        isPrivate = isPrivate,
        familyId = familyId,
        lastText = lastText,
        lastAt = lastAt?.let(Instant::ofEpochMilli),
        unread = unread,
        pinned = pinned,
        muted = muted,
        lastSenderId = lastSenderId,
        lastSenderName = lastSenderName,
        lastKind = lastKind,
        lastDurationMs = lastDurationMs,
        lastListened = lastListened,
        lastCallMissed = lastCallMissed,
        lastCallVideo = lastCallVideo,
        lastStatus = lastStatus,
        peerHasStatus = peerHasStatus,
        membersCount = membersCount,
        archived = archived,
        markedUnread = markedUnread,
        clearedAt = clearedAt?.let(Instant::ofEpochMilli),
        peerBlocked = peerBlocked,
    )

    companion object {
        // toEpochMilli truncates below the millisecond, so an Instant of 1.0000015 s is stored as
        // 1000 and does not survive a round trip exactly. It throws ArithmeticException if the
        // Instant is outside the range a Long of milliseconds can hold.
        fun from(c: ChatSummary, position: Int) = ChatRow(
            id = c.id,
            position = position,
            type = c.type,
            title = c.title,
            avatarUrl = c.avatarUrl,
            peerId = c.peerId,
            systemKey = c.systemKey,
            isPrivate = c.isPrivate,
            familyId = c.familyId,
            lastText = c.lastText,
            lastAt = c.lastAt?.toEpochMilli(),
            unread = c.unread,
            pinned = c.pinned,
            muted = c.muted,
            lastSenderId = c.lastSenderId,
            lastSenderName = c.lastSenderName,
            lastKind = c.lastKind,
            lastDurationMs = c.lastDurationMs,
            lastListened = c.lastListened,
            lastCallMissed = c.lastCallMissed,
            lastCallVideo = c.lastCallVideo,
            lastStatus = c.lastStatus,
            peerHasStatus = c.peerHasStatus,
            membersCount = c.membersCount,
            archived = c.archived,
            markedUnread = c.markedUnread,
            clearedAt = c.clearedAt?.toEpochMilli(),
            peerBlocked = c.peerBlocked,
        )
    }
}
