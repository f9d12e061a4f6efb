/*
 * Holds one request's account, title and avatar. Items start empty and the stage starts at
 * Loading.
 */
package ru.garsario.garsario.feature.statuses.ui

import ru.garsario.garsario.feature.statuses.data.StatusItem

data class StatusAvatarState093(
    val request: Long,
    val account: String,
    val title: String,
    val avatarUrl: String?,
    val items: List<StatusItem> = emptyList(),
    val stage: StatusAvatarStage093 = StatusAvatarStage093.Loading,
)
