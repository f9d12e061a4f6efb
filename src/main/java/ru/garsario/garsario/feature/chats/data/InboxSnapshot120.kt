/*
 * Bundles chat entries with a nullable epoch, a foreground flag and a connection value; equality
 * compares the chats lists element by element, in order.
 */
package ru.garsario.garsario.feature.chats.data

internal data class InboxSnapshot120(
    val epoch: Long?,
    val foreground: Boolean,
    val chats: List<InboxChat120>,
    val connection: Long,
)
