package ru.garsario.garsario.feature.feed.data

import ru.garsario.garsario.feature.families.data.Membership

/**
 * Логика ленты — чистые функции без зависимостей:
 * merge первой страницы, prepend/обновление/удаление поста, оптимистичный отзыв.
 */
internal object FeedLogic {
    /** Размер страницы ленты. */
    const val PAGE_SIZE = 20

    /** Тип отзыва «лайк». */
    const val LIKE = "like"

    /**
     * Слить свежую первую страницу со старой лентой.
     *
     * `full = false` или пустая свежая страница → только свежие посты. Иначе —
     * свежие плюс те старые посты, которых нет среди свежих и которые старше
     * самого старого свежего.
     */
    fun mergeFirstPage(
        fresh: List<Post>,
        current: List<Post>,
        full: Boolean,
    ): List<Post> {
        // A partial refresh or an empty fresh page drops the whole old list.
        if (!full || fresh.isEmpty()) return fresh
        // Relies on fresh being sorted newest first, so last() is the oldest item. Example: if
        // fresh ends at time 8, old posts at 7 and 6 are kept, and an old post at 9 that is not in
        // fresh is dropped.
        val oldestFresh = fresh.last().createdAt
        val freshIds = fresh.mapTo(HashSet()) { it.id }
        return fresh + current.filter { it.id !in freshIds && it.createdAt < oldestFresh }
    }

    /** Добавить более старую страницу к ленте, дедуплицируя по id — пагинация
     * «вниз» не повторяет посты, уже лежащие в ленте. */
    fun appendOlder(
        current: List<Post>,
        older: List<Post>,
    ): List<Post> {
        // Only duplicates against current are removed. Repeats inside older itself stay.
        val seen = current.mapTo(HashSet()) { it.id }
        return current + older.filter { it.id !in seen }
    }

    /** Опубликованный пост — наверх ленты, без перезагрузки. */
    fun prepend(
        current: List<Post>,
        post: Post,
    ): List<Post> = listOf(post) + current.filter { it.id != post.id }

    /** Пост удалён — убрать из ленты. */
    fun remove(
        current: List<Post>,
        postId: String,
    ): List<Post> = current.filterNot { it.id == postId }

    /** [change] к посту с данным id, остальные — как есть. */
    fun update(
        current: List<Post>,
        postId: String,
        change: (Post) -> Post,
    ): List<Post> = current.map { if (it.id == postId) change(it) else it }

    /** Переключение «лайка» с оптимистичным изменением счётчика и [Post.myReaction]. */
    fun toggledLike(post: Post): Post =
        if (post.liked) {
            // The floor of 0 keeps the count from going negative when the server count was already
            // 0.
            post.copy(reactionsCount = (post.reactionsCount - 1).coerceAtLeast(0), myReaction = null)
        } else {
            // Any earlier non-like reaction is replaced by LIKE without adding a second count.
            post.copy(reactionsCount = post.reactionsCount + 1, myReaction = LIKE)
        }

    /** Может ли пользователь удалить публикацию: свою (автор) или как модератор
     * семьи, которой адресован пост. `myId`/`memberships` могут быть null. */
    fun canDelete(
        post: Post,
        myId: String?,
        memberships: List<Membership>?,
    ): Boolean {
        // Authorship wins first. A post with no familyId can then be deleted only by its author.
        if (myId != null && post.author.id == myId) return true
        val familyId = post.familyId ?: return false
        return memberships.orEmpty().any { it.family.id == familyId && it.isModerator }
    }

    /**
     * Достигнут ли конец списка после слияния первой страницы:
     *
     * - `full = false` — конец достигнут;
     * - `full = true` и слияние добавило старые посты — прежнее значение флага;
     * - иначе — конец не достигнут, можно подгружать дальше.
     */
    fun endReachedAfterRefresh(
        full: Boolean,
        freshSize: Int,
        mergedSize: Int,
        wasEndReached: Boolean,
    ): Boolean =
        if (!full) {
            // Example: fresh 20 and merged 35 keep wasEndReached; merged equal to fresh gives
            // false.
            true
        } else if (mergedSize > freshSize) {
            // Старые посты сохранились после свежих — состояние их догрузки прежнее.
            wasEndReached
        } else {
            // Старых постов после свежей страницы не осталось.
            false
        }
}
