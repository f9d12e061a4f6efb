/*
 * Holds the summary fields of a channel kept in the header cache.
 */
package ru.garsario.garsario.feature.channels

data class ChannelHeader(
    val id: String,
    val name: String,
    val avatarUrl: String?,
    val subscribers: Int,
)
