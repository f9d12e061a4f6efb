/*
 * Identifies the account and token epoch that own cached previews.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

/**
 * Data class equality compares both fields, so owners match only when account and epoch agree.
 */
data class YouTubePreviewOwner113(
    val accountId: String,
    val epoch: Long,
)
