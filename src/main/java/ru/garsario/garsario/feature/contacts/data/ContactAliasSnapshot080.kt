/*
 * Holds a revision and its entries. names maps userId to displayName, and toString hides all
 * content.
 */
package ru.garsario.garsario.feature.contacts.data

data class ContactAliasSnapshot080(
    val revision: String,
    val entries: List<ContactAliasEntry080>,
) {
    val names: Map<String, String>
        get() = entries.associate { it.userId to it.displayName }

    override fun toString(): String = "ContactAliasSnapshot080(redacted)"
}
