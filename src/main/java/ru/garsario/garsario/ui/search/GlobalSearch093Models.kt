/*
 * Filters chats and contacts that are already loaded on the device by a query, ignoring case and
 * treating ё as е.
 */
package ru.garsario.garsario.ui.search

import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.contacts.data.MatchedContact

private fun String.normalizeSearch093(): String =
    trim().lowercase().replace('ё', 'е')

internal fun globalSearch093LocalChats(chats: List<ChatSummary>, query: String): List<ChatSummary> {
    val normalized = query.normalizeSearch093()
    // A blank query returns nothing rather than every chat.
    if (normalized.isEmpty()) return emptyList()
    return chats.filter { it.title.orEmpty().normalizeSearch093().contains(normalized) }
}

internal fun globalSearch093LocalContacts(contacts: List<MatchedContact>, query: String): List<MatchedContact> {
    // A leading @ is ignored, so @ivan matches the login ivan, and a bare @ yields no results.
    val normalized = query.normalizeSearch093().removePrefix("@")
    if (normalized.isEmpty()) return emptyList()
    return contacts.filter { contact ->
        listOf(contact.displayName, contact.fullName, contact.login)
            .any { it.normalizeSearch093().contains(normalized) }
    }
}
