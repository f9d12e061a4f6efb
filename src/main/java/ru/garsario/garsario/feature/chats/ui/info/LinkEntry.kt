package ru.garsario.garsario.feature.chats.ui.info

import ru.garsario.garsario.feature.chats.data.ChatMessage

/** Ссылка в медиа-шите: сообщение + конкретный url. */
data class LinkEntry(
    val message: ChatMessage,
    val url: String,
) {
    /**
     * Including the url keeps several links in one message distinct.
     */
    val key: String get() = "${message.id}|$url"
}
