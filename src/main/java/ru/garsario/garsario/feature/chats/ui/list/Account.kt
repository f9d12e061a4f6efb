/*
 * Immutable account value with nullable id and admin flag, compared by both fields.
 */
package ru.garsario.garsario.feature.chats.ui.list

data class Account(val id: String?, val isAdmin: Boolean)
