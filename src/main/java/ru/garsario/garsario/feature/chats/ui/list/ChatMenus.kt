package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntRect
import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * Состояние меню строк списка чатов: якоря строк, открытое меню «ещё» и ожидающее подтверждение.
 */
class ChatMenus {
    /** Якоря строк (root-координаты) по ключу строки для позиционирования меню. */
    val anchors: MutableMap<String, IntRect> = mutableMapOf()

    /** Чат, для которого открыто меню «ещё». */
    var more by mutableStateOf<ChatSummary?>(null)

    /** Запрос подтверждения действия меню для чата. */
    var confirm by mutableStateOf<Pair<MoreItem, ChatSummary>?>(null)
}
