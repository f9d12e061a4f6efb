package ru.garsario.garsario.feature.chats.ui.info

import java.io.File

import ru.garsario.garsario.feature.chats.data.ChatInfoRepository

/** События экрана информации о чате. */
sealed interface ChatInfoEvent {
    /**
     * Shows [text] as given; as a data class, two snacks with equal text compare equal.
     */
    data class Snack(val text: String) : ChatInfoEvent

    /** Переход по маршруту [route]. */
    data class Open(val route: Any) : ChatInfoEvent
    /**
     * Asks the screen to share [file], labelled with [title].
     */
    data class ShareFile(val file: File, val title: String) : ChatInfoEvent

    /**
     * Выход из группового чата [chatId] выполнен.
     * См. [ChatInfoRepository.LeaveCapture093].
     */
    data class GroupLeft(val chatId: String, val capture: ChatInfoRepository.LeaveCapture093) : ChatInfoEvent
}
