package ru.garsario.garsario.feature.statuses.data

/**
 * One author's cached stories plus whether the cached set is complete.
 */
data class AuthorStoriesSnapshot115(
    val items: List<StatusItem>,
    val complete: Boolean,
)
