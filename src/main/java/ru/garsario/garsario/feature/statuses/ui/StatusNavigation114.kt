/*
 * Decides where story navigation goes next from a per-page list of author keys. swipe turns a drag
 * into an intent, target turns that intent and the current page into a later page by the same
 * author or a jump to the next author, and nextAuthorPage finds the first page of the following
 * author group. Each blank author entry counts as its own author.
 */
package ru.garsario.garsario.feature.statuses.ui

object StatusNavigation114 {
    const val PHOTO_DISPLAY_MS = 5_000L

    sealed interface Target {
        data class Page(val index: Int) : Target
        data object NextAuthor : Target
        data object None : Target
    }

    enum class Intent { NextStory, NextAuthor, Control }

    fun nextAuthorPage(authors: List<String>, page: Int): Int? {
        if (page !in authors.indices) return null
        val segments = authors.withIndex()
            .distinctBy { (index, author) -> if (author.isBlank()) "missing:$index" else "author:$author" }
        val currentSegment = segments.indexOfFirst {
            if (authors[page].isBlank()) it.index == page
            else it.value == authors[page]
        }
        return segments.getOrNull(currentSegment + 1)?.index
    }

    fun target(
        authors: List<String>,
        page: Int,
        intent: Intent,
        active: Boolean,
        allowed: Boolean,
    ): Target {
        if (!active || !allowed || page !in authors.indices) return Target.None
        if (intent == Intent.Control) return Target.None
        if (intent == Intent.NextAuthor) return Target.NextAuthor
        val author = authors[page]
        // Scans all later pages, so ["a","b","a"] from page 0 gives Page(2). A blank author never
        // matches and goes to NextAuthor.
        return (page + 1 until authors.size)
            .firstOrNull { !author.isBlank() && authors[it] == author }
            ?.let(Target::Page) ?: Target.NextAuthor
    }

    fun swipe(dx: Float, dy: Float, threshold: Float): Intent? = when {
        // Only positive deltas count, and the chosen axis must strictly exceed the other one.
        dy >= threshold && dy > kotlin.math.abs(dx) -> Intent.NextAuthor
        dx >= threshold && dx > kotlin.math.abs(dy) -> Intent.NextStory
        else -> null
    }
}
