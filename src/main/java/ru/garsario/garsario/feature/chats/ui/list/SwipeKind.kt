package ru.garsario.garsario.feature.chats.ui.list

/** Тип операции свайп-кнопки. [More] = «Ещё». */
enum class SwipeKind {
    /**
     * Opposite actions such as Pin and Unpin are separate values.
     */
    Unread, Read, Pin, Unpin, More, Archive, Unarchive, AudioCall, VideoCall
}
