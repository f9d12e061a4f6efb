/*
 * One page of search results: message hits, chats, the cursor for the next page and the supported
 * categories.
 */
package ru.garsario.garsario.ui.search

import ru.garsario.garsario.feature.chats.data.ChatSummary

data class GlobalSearch093Page(
    val messages: List<GlobalSearch093Hit>,
    val chats: List<ChatSummary> = emptyList(),
    val nextCursor: String? = null,
    val supportedCategories: Set<GlobalSearch093Category>? = null,
)
