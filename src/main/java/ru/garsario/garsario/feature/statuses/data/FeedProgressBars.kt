package ru.garsario.garsario.feature.statuses.data

/**
 * Per-author story-progress bars for one author.
 *
 * - `bars`: bars to draw.
 * - `done`: number of bars already filled (seen).
 */
data class FeedProgressBars(
    val bars: Int,
    val done: Int,
)
