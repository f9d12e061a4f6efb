package ru.garsario.garsario.feature.chats.ui.list

/** Флаги состояния загрузки и ошибки. */
data class ListFlags(
    val loading: Boolean = true,
    val failed: Boolean = false,
    val refreshing: Boolean = false,
)
