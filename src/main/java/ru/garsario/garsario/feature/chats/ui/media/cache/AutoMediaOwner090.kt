package ru.garsario.garsario.feature.chats.ui.media.cache

/** A user id together with the token epoch it was captured under. */
data class AutoMediaOwner090(
    val id: String,
    val epoch: Long,
)
