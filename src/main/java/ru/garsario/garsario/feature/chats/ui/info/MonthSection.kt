package ru.garsario.garsario.feature.chats.ui.info

/** Группа элементов под заголовком месяца. */
data class MonthSection<T>(
    val title: String,
    val items: List<T>,
)
