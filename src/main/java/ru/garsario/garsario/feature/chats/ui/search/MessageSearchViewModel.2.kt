package ru.garsario.garsario.feature.chats.ui.search

/**
 * Branch order is priority: an error hides loading, and loading hides the short-input hint.
 */
fun searchBody(s: MessageSearchUiState): SearchBody = when {
    s.error != null -> SearchBody.Failed(s.error)
    s.loading -> SearchBody.Searching
    s.input.trim().length < 2 -> SearchBody.Hint
    s.searched && s.items.isEmpty() -> SearchBody.NothingFound(s.query)
    else -> SearchBody.Results
}
