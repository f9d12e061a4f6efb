/*
 * Holds a story owner's user id with a Long epoch.
 */
package ru.garsario.garsario.feature.statuses.data

data class StoryOwner114(
    val userId: String,
    val epoch: Long,
)
