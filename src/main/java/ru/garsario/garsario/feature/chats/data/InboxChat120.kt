/*
 * A value record for one chat entry, whose generated equals, hashCode and copy cover id, at and
 * unread.
 */
package ru.garsario.garsario.feature.chats.data

internal data class InboxChat120(
    val id: String,
    val at: Long,
    val unread: Boolean,
)
