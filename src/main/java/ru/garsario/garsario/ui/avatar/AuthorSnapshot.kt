package ru.garsario.garsario.ui.avatar

import ru.garsario.garsario.feature.statuses.data.StatusItem

/** One author's status items with their timestamp and completeness flag. */
internal data class AuthorSnapshot(
    val items: List<StatusItem>,
    val at: Long,
    val complete: Boolean,
)
