/*
 * Pairs a chat message with one of its file attachments.
 */
package ru.garsario.garsario.feature.chats.ui.info

import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage

/** Документ в медиа-шите: сообщение + его файл-вложение. */
data class DocEntry(
    val message: ChatMessage,
    val attachment: Attachment,
) {
    /**
     * Message id plus url, so attachments of one message get distinct keys.
     */
    val key: String get() = "${message.id}|${attachment.url}"
}
