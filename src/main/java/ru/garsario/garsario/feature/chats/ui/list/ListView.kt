package ru.garsario.garsario.feature.chats.ui.list

/** Состояние представления списка (фильтр, поиск, выбор). */
data class ListView(
    val filter: ChatFilter = ChatFilter.All,
    val query: String = "",
    val selected: Set<String> = emptySet(),
)
