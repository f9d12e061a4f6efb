package ru.garsario.garsario.feature.chats.ui.list

/** Быстрый набор фильтров списка чатов. */
enum class ChatFilter(val title: String) {
    /**
     * title holds the user-facing label for each filter.
     */
    All("Все"), Unread("Непрочитанные"), Favorites("Избранные"), Groups("Группы"), Channels("Каналы"),
}
