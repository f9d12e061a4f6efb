package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.newchat.UserPick

/** Состояние экрана списка чатов. */
data class ChatsListUiState(
    val body: ChatsListBody = ChatsListBody.Loading,
    val personal: List<ChatSummary> = emptyList(),
    val shown: List<ChatSummary> = personal,
    val archived: List<ChatSummary> = emptyList(),
    val families: List<FamilyTab> = emptyList(),
    val missedCalls: Int = 0,
    val isAdmin: Boolean = false,
    // идёт обновление
    val refreshing: Boolean = false,
    // id текущего пользователя
    val myId: String? = null,

    // фильтр списка
    val filter: ChatFilter = ChatFilter.All,
    // поисковый запрос
    val query: String = "",
    // число непрочитанных чатов
    val unreadChats: Int = 0,
    // избранное
    val favorites: Set<String> = emptySet(),
    // кто печатает
    val typing: Map<String, String> = emptyMap(),
    // id выделенных чатов
    val selected: Set<String> = emptySet(),
    // id собеседников «в сети»
    val onlinePeers: Set<String> = emptySet(),
    // результаты глобального поиска
    val foundChannels: List<ChatSummary> = emptyList(),
    val foundUsers: List<UserPick> = emptyList(),
    val searchingGlobal: Boolean = false,
    val globalError: String? = null,
) {
    /** Режим выделения чатов. */
    val selecting: Boolean get() = selected.isNotEmpty()

    /** Выделенные чаты среди персональных. */
    val selectedChats: List<ChatSummary> get() = personal.filter { it.id in selected }

    /** Строка «Архив» показывается только в «Все» без поискового запроса. */
    val showArchiveRow: Boolean get() = archived.isNotEmpty() && filter == ChatFilter.All && query.isBlank()

    /** Число непрочитанных чатов в архиве. */
    val archivedUnread: Int get() = archived.count { it.hasUnread }
}
