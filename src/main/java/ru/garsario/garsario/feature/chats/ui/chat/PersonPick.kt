/*
 * Plain data for one person: id, name, login, optional avatar URL and optional first/last name
 * parts.
 */
package ru.garsario.garsario.feature.chats.ui.chat

data class PersonPick(
    val id: String,
    val name: String,
    val login: String,
    val avatarUrl: String?,
    /** Опциональное разделение имени на first/last. */
    val firstName: String?,
    val lastName: String?,
)
