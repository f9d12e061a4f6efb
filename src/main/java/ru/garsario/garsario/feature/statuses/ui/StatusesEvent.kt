package ru.garsario.garsario.feature.statuses.ui

/** Одноразовые события экрана статусов. */
sealed interface StatusesEvent {
    data class Toast(val text: String) : StatusesEvent
}
