package ru.garsario.garsario.core.push

/** Категоризированный payload push-уведомления. */
sealed interface PushMessage {

    /** Входящий звонок. [callerAvatarUrl] — аватар звонящего. */
    data class IncomingCall(
        val roomId: String,
        val callId: String,
        val callerId: String?,
        val callerName: String,
        val video: Boolean,
        val callerAvatarUrl: String? = null,
    ) : PushMessage

    /** Звонок отменили/завершили. */
    data class CallCancelled(
        val roomId: String,
        val callId: String,
        val callerName: String?,
    ) : PushMessage

    /** Пропущенный звонок. */
    data class MissedCall(
        val chatId: String?,
        val title: String,
        val body: String,
        val avatarUrl: String? = null,
    ) : PushMessage

    /** Сообщение в чате. [senderAvatarUrl] — аватар отправителя. */
    data class ChatMessage(
        val chatId: String,
        val title: String,
        val body: String,
        val senderId: String? = null,
        val senderName: String? = null,
        val senderAvatarUrl: String? = null,
        val chatAvatarUrl: String? = null,
        val messageId: String? = null,
    ) : PushMessage

    /** Прочие уведомления с произвольным [type]. */
    data class Other(
        val type: String,
        val chatId: String?,
        val title: String,
        val body: String,
        val avatarUrl: String? = null,
    ) : PushMessage
}
