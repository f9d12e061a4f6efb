package ru.garsario.garsario.feature.statuses.ui

/** Одноразовые события шита комментариев. */
sealed interface CommentsEvent {
    data class Message(val text: String) : CommentsEvent

    /** Комментарий отправлен: черновик можно очистить. */
    data object Sent : CommentsEvent
}
