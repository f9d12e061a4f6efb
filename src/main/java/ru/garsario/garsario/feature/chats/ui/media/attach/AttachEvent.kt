package ru.garsario.garsario.feature.chats.ui.media.attach

import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.OutgoingMedia

/** что вернул отбор вложений: готовые вложения, сообщения на отправку или строка для снека. */
sealed interface AttachEvent {
    /**
     * outgoing media messages to send, unlike Ready, which returns attachments.
     */
    data class Send(val messages: List<OutgoingMedia>) : AttachEvent
    /**
     * text for the snack.
     */
    data class Snack(val text: String) : AttachEvent

    /** пикер отработал и вернул готовые вложения. */
    data class Ready(val attachments: List<Attachment>) : AttachEvent
}
