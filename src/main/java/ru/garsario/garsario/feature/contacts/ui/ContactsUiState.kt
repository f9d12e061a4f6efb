/*
 * Immutable snapshot of the contacts screen: progress and permission flags, an optional error and
 * the matched contacts.
 */
package ru.garsario.garsario.feature.contacts.ui

import ru.garsario.garsario.feature.contacts.data.MatchedContact

/**
 * The defaults describe a screen that has not started scanning.
 */
data class ContactsUiState(
    val started: Boolean = false,
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val awaitingPermission: Boolean = false,
    val denied: Boolean = false,
    val error: Throwable? = null,
    val matches: List<MatchedContact> = emptyList(),
    val busy: Boolean = false,
)
