/*
 * Immutable search state: query input, optional category, message hits with a next-page cursor,
 * found chats, and separate loading and error fields for the first page and later pages.
 */
package ru.garsario.garsario.ui.search

import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * Defaults give an idle state with empty input and results, no cursor, no errors, and searched
 * false.
 */
data class GlobalSearch093State(
    val input: String = "",
    val category: GlobalSearch093Category? = null,
    val messages: List<GlobalSearch093Hit> = emptyList(),
    val chats: List<ChatSummary> = emptyList(),
    val nextCursor: String? = null,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val searched: Boolean = false,
    val error: String? = null,
    val moreError: String? = null,
    val supportedCategories: Set<GlobalSearch093Category>? = null,
)
