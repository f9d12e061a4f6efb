package ru.garsario.garsario.feature.chats.ui.media

import ru.garsario.garsario.feature.chats.data.Attachment

/**
 * Вложения к отправке и необязательный текст подписи.
 */
data class OutgoingMedia(
    val attachments: List<Attachment>,
    val text: String? = null,
)
