/*
 * Holds the search screen's state, where input is the raw text and query the trimmed text last
 * searched.
 */
package ru.garsario.garsario.feature.chats.ui.search

data class MessageSearchUiState(
    val input: String = "",
    val query: String = "",
    val items: List<MessageSearchHit> = emptyList(),
    val nextBefore: String? = null,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val searched: Boolean = false,
    val error: String? = null,
)
