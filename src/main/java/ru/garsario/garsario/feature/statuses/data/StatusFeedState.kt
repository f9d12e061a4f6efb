package ru.garsario.garsario.feature.statuses.data

/**
 * Состояние ленты статусов. reachedEnd — больше страниц нет.
 */
data class StatusFeedState(
    val items: List<StatusItem> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    /** Идёт обновление ленты. */
    val refreshing: Boolean = false,
    val reachedEnd: Boolean = false,
    /** Курсор следующей страницы. */
    val nextCursor114: String? = null,
)
