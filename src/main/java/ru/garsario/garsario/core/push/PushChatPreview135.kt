/*
 * Updates a chat's last-message preview from a push message and reorders the stored chat list, all
 * inside the caller's open database transaction. The stored row is used if present, otherwise the
 * caller's row. Messages at or before clearedAt are dropped. A push that is not newer than the row
 * or its stored messages only ensures the row exists. Otherwise the preview fields are rewritten,
 * the row is moved up within its pinned/archived group, positions are renumbered and changed rows
 * are written back.
 */
package ru.garsario.garsario.core.push

import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.db.ChatRow

internal suspend fun persistPushChatPreview135(
    db: AppDatabase,
    current: ChatRow?,
    message: ChatMessage,
    ownerId: String,
): ChatRow? {
    check(db.inTransaction()) { "push135_preview_requires_transaction" }
    require(ownerId.isNotBlank() && !message.isLocal)
    if (current != null) require(current.id == message.chatId)

    val chatId = message.chatId
    val readCurrent = db.chats().get(chatId)
    // With no stored row and no caller row, nothing is written and null is returned.
    val base = readCurrent ?: current ?: return null
    val createdAt = message.createdAt.toEpochMilli()
    val floor = base.clearedAt
    // This returns readCurrent, not base, so a caller-only row is never inserted for a cleared
    // message.
    if (floor != null && createdAt <= floor) return readCurrent

    val newestStored = db.messages().newestServerAt(chatId)
    // The push is not newer than what is already shown or stored: keep the row as it is.
    val catchingUp = base.lastAt?.let { createdAt <= it } == true ||
        newestStored?.let { createdAt < it } == true
    if (catchingUp) {
        // Only the caller's row is persisted here, so the chat exists in storage even when its
        // preview is kept.
        if (readCurrent == null) db.chats().insertAll(listOf(base))
        return base
    }

    val currentPreview = listOfNotNull(base.lastAt, newestStored).maxOrNull()
    val incoming = message.senderId != ownerId
    // Marked unread only for someone else's message that is not already stored and is strictly
    // newer than both lastAt and the newest stored message.
    val previewCreated = incoming &&
        db.messages().get(message.id) == null &&
        (currentPreview == null || createdAt > currentPreview)
    val attachment = message.attachments.firstOrNull()
    val voice = message.attachments.firstOrNull { it.kind == "audio" }
    val preview = base.copy(
        lastText = message.text,
        lastAt = createdAt,
        lastSenderId = message.senderId,
        lastSenderName = message.senderName.takeIf(String::isNotBlank),
        lastKind = attachment?.kind ?: message.type,
        lastDurationMs = voice?.durationMs,
        lastListened = voice?.listenedBy?.any { it != message.senderId } == true,
        markedUnread = base.markedUnread || previewCreated,
    )

    val scoped = db.chats().all().toMutableList()
    val previewIndex = scoped.indexOfFirst { it.id == preview.id }
    // A row missing from the stored list is appended at the end before sorting.
    if (previewIndex < 0) scoped += preview else scoped[previewIndex] = preview

    // Move the preview up within its pinned/archived group, before the first older chat.
    val sortGroupIndexes = scoped.indices.filter { index ->
        val row = scoped[index]
        row.pinned == preview.pinned && row.archived == preview.archived
    }
    val sortGroup = sortGroupIndexes.map { index -> scoped[index] }.toMutableList()
    val groupedPreviewIndex = sortGroup.indexOfFirst { it.id == preview.id }
    val firstOlderIndex = sortGroup.indexOfFirst {
        it.id != preview.id && (it.lastAt ?: Long.MIN_VALUE) < createdAt
    }
    // The row only ever moves up. Example: the group's lastAt values are 300, 200, 150 and the
    // preview (250) is at index 3, so firstOlderIndex is 1 and the group becomes 300, 250, 200,
    // 150.
    if (firstOlderIndex in 0 until groupedPreviewIndex) {
        sortGroup.removeAt(groupedPreviewIndex)
        sortGroup.add(firstOlderIndex, preview)
    }
    // The group is written back into its original slots, so rows of other groups keep their
    // places.
    sortGroupIndexes.forEachIndexed { scopedIndex, previewIndex ->
        scoped[previewIndex] = sortGroup[scopedIndex]
    }

    val ordered = scoped.mapIndexed { position, row ->
        row.copy(position = position)
    }
    // Only rows whose position changed, plus the preview itself, are written back.
    db.chats().insertAll(ordered.filterIndexed { index, row ->
        row != scoped[index] || row.id == preview.id
    })
    return ordered.first { it.id == preview.id }
}
