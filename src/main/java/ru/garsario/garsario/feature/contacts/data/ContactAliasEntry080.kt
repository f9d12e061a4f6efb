/*
 * An alias pair whose toString hides both the user id and the display name.
 */
package ru.garsario.garsario.feature.contacts.data

data class ContactAliasEntry080(val userId: String, val displayName: String) {
    override fun toString(): String = "ContactAliasEntry080(redacted)"
}
