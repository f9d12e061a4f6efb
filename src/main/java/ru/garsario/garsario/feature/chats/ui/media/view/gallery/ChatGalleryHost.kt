package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import androidx.compose.runtime.staticCompositionLocalOf
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * Действия с сообщениями, доступные из галереи чата:
 *  - [showInChat] — открыть чат и прокрутить ленту к сообщению;
 *  - [isAdmin] — является ли текущий пользователь администратором;
 *  - [forwardTargets] — список чатов для диалога «Переслать в…».
 */
interface ChatGalleryHost {
    val myId: String
    val isAdmin: Boolean
    /**
     * A function rather than a property, so each call can return the current chat list.
     */
    fun forwardTargets(): List<ChatSummary>

    /** Открыть чат, в котором сообщение, и прокрутить к нему. */
    fun showInChat(m: ChatMessage)

    fun react(m: ChatMessage, emoji: String)
    fun reply(m: ChatMessage)
    /**
     * Target is one of the chats offered by forwardTargets() in the forward dialog.
     */
    fun forward(target: ChatSummary, m: ChatMessage)

    /** Удалить сообщение. */
    fun delete(m: ChatMessage)
}

/** Хост галереи; null, если он не предоставлен. */
val LocalChatGalleryHost = staticCompositionLocalOf<ChatGalleryHost?> { null }
