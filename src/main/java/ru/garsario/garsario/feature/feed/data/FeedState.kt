package ru.garsario.garsario.feature.feed.data

/** Состояние ленты в [FeedRepository]: посты (новые сверху) и флаги загрузки. */
data class FeedState(
    val posts: List<Post> = emptyList(),
    /** Первая страница получена (из сети или с диска). */
    val loaded: Boolean = false,
    /** Последняя ошибка загрузки первой страницы. */
    val error: Throwable? = null,
    val loadingMore: Boolean = false,
    /** Догрузка старых постов не удалась; повтор — кнопкой в подвале. */
    val loadMoreFailed: Boolean = false,
    val endReached: Boolean = false,
)
