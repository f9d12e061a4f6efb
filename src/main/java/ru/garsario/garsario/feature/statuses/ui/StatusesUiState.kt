/*
 * Holds immutable screen state whose defaults give grid view, page 0, Idle busy status, and no
 * caption, share, comments or focus.
 */
package ru.garsario.garsario.feature.statuses.ui

/**
 * Being a data class, copy changes chosen fields and equality compares all thirteen.
 */
data class StatusesUiState(
    val grid: Boolean = true,
    val publicFeed: Boolean = false,
    val publicGrid: Boolean = false,
    val page: Int = 0,
    val busy: StatusesBusy = StatusesBusy.Idle,
    val captionForPhoto: Boolean? = null,
    val captionRequest123: String? = null,
    val captionDraft123: String = "",
    val captionAudience123: String = "contacts",
    val captionError123: String? = null,
    val share: ShareRequest? = null,
    val comments: CommentsState? = null,
    val focusId: String? = null
)
