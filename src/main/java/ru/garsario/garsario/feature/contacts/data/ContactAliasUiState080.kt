/*
 * Immutable snapshot of alias UI flags plus an optional message; with no arguments every flag is
 * false and the message is null.
 */
package ru.garsario.garsario.feature.contacts.data

data class ContactAliasUiState080(
    val enabled: Boolean = false,
    val busy: Boolean = false,
    val hasPermission: Boolean = false,
    val canWrite: Boolean = false,
    val sourceSelected: Boolean = false,
    val isCurrentSource: Boolean = false,
    val message: String? = null,
)
