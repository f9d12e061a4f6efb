/*
 * Ignores its Unit argument and just calls the repository's refresh.
 */
package ru.garsario.garsario.feature.feed.data

internal suspend fun FeedRepository.onRefreshRequested(unit: Unit) {
    refresh()
}
