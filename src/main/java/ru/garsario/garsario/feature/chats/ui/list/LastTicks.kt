package ru.garsario.garsario.feature.chats.ui.list

/** Delivery state of the last message, with its spoken description. */
enum class LastTicks(val spoken: String) { Sent("Отправлено"), Delivered("Доставлено"), Read("Прочитано") }
