package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

/** Поиск по сообщениям; chatId и chatTitle необязательны. */
@Serializable
data class MessageSearchRoute(val chatId: String? = null, val chatTitle: String? = null)
