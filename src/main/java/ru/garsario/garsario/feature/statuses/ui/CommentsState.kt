/*
 * UI state for one status's comments: it starts loading with no comments and flags when a comment
 * is being sent.
 */
package ru.garsario.garsario.feature.statuses.ui

import ru.garsario.garsario.feature.statuses.data.StatusComment
import ru.garsario.garsario.feature.statuses.data.StatusItem

data class CommentsState(
    val item: StatusItem,
    val loading: Boolean = true,
    val items: List<StatusComment> = emptyList(),
    val sending: Boolean = false,
)
