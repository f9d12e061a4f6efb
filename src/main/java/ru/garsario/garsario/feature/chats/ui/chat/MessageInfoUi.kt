package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.MessageInfo

/** Состояние шита информации о сообщении: само сообщение, загруженная информация, загрузка и ошибка. */
internal data class MessageInfoUi(
    val message: ChatMessage,
    val info: MessageInfo? = null,
    val loading: Boolean = false,
    val error: Boolean = false,
)
