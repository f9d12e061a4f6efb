package ru.garsario.garsario.feature.feed.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

/**
 * Suspends until userIds completes; re-emitting the same id never clears the feed.
 */
internal suspend fun FeedRepository.observeUserIds(userIds: Flow<String>) {
    // The first id is the current user; only later changes clear the feed.
    userIds
        .distinctUntilChanged()
        .drop(1)
        .collect { onUserIdChanged(it) }
}
