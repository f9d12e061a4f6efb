/*
 * Holds a mention query: range bounds and the typed query text.
 */
package ru.garsario.garsario.feature.chats.ui.chat

data class ChatMentionQuery(val start: Int, val end: Int, val query: String)
