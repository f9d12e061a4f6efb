package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.MediaRules

/**
 * Единый элемент галереи: сообщение + одно вложение. Сообщение с несколькими фото даёт несколько
 * элементов с одним [message].
 */
data class GalleryItem(
    val message: ChatMessage,
    val attachment: Attachment,
) {
    /** Ключ элемента: id сообщения и URL вложения. */
    val key: String get() = keyOf(message.id, attachment.url)

    /**
     * The video check reuses MediaRules.kindOf, the same classification that
     * GalleryRules.isViewable uses.
     */
    val isVideo: Boolean get() = MediaRules.kindOf(attachment.kind) == MediaRules.Kind.Video

    /**
     * Lookups such as indexOf must build keys through keyOf, so they match the key property
     * exactly.
     */
    companion object {
        /** Ключ элемента в виде `messageId|url`. */
        fun keyOf(messageId: String, url: String): String = "$messageId|$url"
    }
}
