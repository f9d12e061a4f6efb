/*
 * Ignores the passed user id and only calls the repository's clear.
 */
package ru.garsario.garsario.feature.feed.data

internal fun FeedRepository.onUserIdChanged(userId: String) {
    clear()
}
