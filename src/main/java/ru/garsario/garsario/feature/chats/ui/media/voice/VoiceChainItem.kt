package ru.garsario.garsario.feature.chats.ui.media.voice

/** Один проигрываемый элемент очереди: один голос одного сообщения. [key] — стабильный
 *  идентификатор для сравнения состояния плеера ([VoicePlayer]) с конкретной плашкой. */
data class VoiceChainItem(
    val key: String,
    val uri: String,
    val messageId: String,
    val senderName: String = "",
    val senderAvatar: String? = null,
    val senderId: String? = null,
)
