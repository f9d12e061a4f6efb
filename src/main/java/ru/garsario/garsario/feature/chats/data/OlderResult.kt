package ru.garsario.garsario.feature.chats.data

/** Result of loading one page of older history: [added] is how many rows the
 * page added, [hasMore] tells whether another page may follow, and [failed]
 * marks a page that could not be loaded. */
data class OlderResult(val added: Int, val hasMore: Boolean, val failed: Boolean = false)
