/*
 * Holds one recent global search: query text and an optional chat id.
 */
package ru.garsario.garsario.ui.search

data class GlobalSearch093Recent(
    val query: String,
    val chatId: String? = null,
)
