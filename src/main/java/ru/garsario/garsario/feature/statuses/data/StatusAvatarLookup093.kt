/*
 * Caches each author's sorted statuses for one minute per account, with an epoch counter that
 * discards fetches finishing after an account switch. statusAvatarDecision093 turns the visible
 * list and the seen ids into a decision.
 */
package ru.garsario.garsario.feature.statuses.data

import java.time.Instant

/**
 * Monotonic time in milliseconds, so wall-clock changes do not affect cache age.
 */
class StatusAvatarLookup093(private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 }) {
    private data class Entry(val items: List<StatusItem>, val loadedAt: Long)

    private val authors = mutableMapOf<String, Entry>()
    private var owner: String? = null
    private var epoch = 0L

    fun accountChanged(account: String?) {
        if (owner == account) return
        owner = account
        epoch++
        authors.clear()
    }

    suspend fun resolve(
        account: String,
        author: String,
        fetch: suspend (String) -> List<StatusItem>,
    ): List<StatusItem>? {
        accountChanged(account)
        val generation = epoch
        val cached = authors[author]
        // An entry younger than CACHE_MS skips the fetch; one stored at 10_000 is reused until
        // 70_000.
        if (cached != null && nowMs() - cached.loadedAt < CACHE_MS) return cached.items
        // Keeps only the author's own items, the first of each id, ordered by creation time; a
        // missing createdAt counts as the epoch.
        val items = fetch(author).filter { it.author.id == author }.distinctBy { it.id }
            .sortedWith(compareBy<StatusItem> { it.createdAt ?: Instant.EPOCH }.thenBy { it.id })
        // Results fetched before an account switch are discarded.
        return if (owner == account && generation == epoch) {
            authors[author] = Entry(items, nowMs())
            items
        } else null
    }

    private companion object {
        const val CACHE_MS = 60_000L
    }
}

/** Решение по аватару в ленте: чат, просмотр с первого непросмотренного статуса или выбор. */
fun statusAvatarDecision093(
    items: List<StatusItem>,
    seen: Set<String>,
): StatusAvatarDecision093 = when {
    items.isEmpty() -> StatusAvatarDecision093.Chat
    else -> {
        // Example: ids a, b, c with seen {a} give Viewer starting at index 1.
        val firstUnseen = items.indexOfFirst { it.id !in seen }
        if (firstUnseen >= 0) StatusAvatarDecision093.Viewer(items, firstUnseen)
        else StatusAvatarDecision093.Choice(items)
    }
}
