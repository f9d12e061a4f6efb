package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

/** Исходные данные списка: чаты, признак загрузки, число пропущенных, аккаунт и избранное. */
data class Base(
    val list: List<ChatSummary>,
    val loaded: Boolean,
    val missed: Int,
    val account: Account,
    val favorites: Set<String>,
)
