/*
 * One message result with an optional category, attachment name and preview URL.
 */
package ru.garsario.garsario.ui.search

import ru.garsario.garsario.feature.chats.ui.search.MessageSearchHit

data class GlobalSearch093Hit(
    val message: MessageSearchHit,
    val category: GlobalSearch093Category? = null,
    val attachmentName: String? = null,
    val previewUrl: String? = null,
) {
    /**
     * For example, chat c1 and message m9 give c1:m9.
     */
    val key: String get() = "${message.chatId}:${message.id}"
}
