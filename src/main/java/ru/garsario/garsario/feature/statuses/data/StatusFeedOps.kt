package ru.garsario.garsario.feature.statuses.data

import kotlin.ranges.coerceIn

/** Чистые трансформации ленты статусов. */
object StatusFeedOps {
    const val MAX_BARS = 20

    /**
     * The new item goes first; an older copy with the same id is dropped.
     */
    fun prepend(items: List<StatusItem>, item: StatusItem): List<StatusItem> =
        listOf(item) + items.filter { it.id != item.id }

    /** Точечно заменить статус по id. */
    fun patch(items: List<StatusItem>, id: String, change: (StatusItem) -> StatusItem): List<StatusItem> =
        items.map { if (it.id == id) change(it) else it }

    fun remove(items: List<StatusItem>, id: String): List<StatusItem> =
        items.filter { it.id != id }

    fun appendPage(items: List<StatusItem>, page: List<StatusItem>): List<StatusItem> {
        val seen = items.asSequence().map { it.id }.toHashSet()
        // add returns false for ids already present, so page items duplicating items or each other
        // are dropped, order kept.
        return items + page.filter { seen.add(it.id) }
    }

    /**
     * Освежить счётчики уже загруженных статусов.
     * Переносит views/likes/comments/likedByMe из [fresh]; id вне [fresh] не трогаются.
     */
    fun mergeCounters(items: List<StatusItem>, fresh: List<StatusItem>): List<StatusItem> {
        // With nothing fresh, items is returned as is.
        if (fresh.isEmpty()) return items
        val byId = fresh.associateBy { it.id }
        return items.map { s ->
            val f = byId[s.id] ?: return@map s
            s.copy(views = f.views, likes = f.likes, comments = f.comments, likedByMe = f.likedByMe)
        }
    }

    /** Ограничивает [page] диапазоном 0..count-1. 0 при пустом списке. */
    fun clampPage(page: Int, count: Int): Int =
        if (count <= 0) 0 else page.coerceIn(0, count - 1)

    /** null если <2 баров (нечего показывать). При count > MAX_BARS индекс масштабируется на число баров. */
    fun progressBars(count: Int, page: Int): FeedProgressBars? {
        val n = minOf(count, MAX_BARS)
        if (n < 2) return null
        // Example: count 45, page 30 gives 30 * 20 / 45 = 13; the last page 44 maps to 19.
        val mapped = if (count > MAX_BARS) page * n / count else page
        return FeedProgressBars(n, mapped)
    }

    /** Когда грузить следующую страницу (за 2 до конца). */
    fun shouldLoadMore(page: Int, count: Int): Boolean =
        count > 0 && page >= count - 2
}
