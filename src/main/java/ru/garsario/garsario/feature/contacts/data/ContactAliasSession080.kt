/*
 * Pairs an owner id with credentials. toString hides both so they don't reach logs.
 */
package ru.garsario.garsario.feature.contacts.data

import ru.garsario.garsario.core.api.TokenSnapshot

data class ContactAliasSession080(
    val ownerId: String,
    val credentials: TokenSnapshot,
) {
    override fun toString(): String = "ContactAliasSession080(redacted)"
}
