/*
 * Invoking it with no arguments calls onContact with the stored contact.
 */
package ru.garsario.garsario.ui.search

import ru.garsario.garsario.feature.contacts.data.MatchedContact

internal class GlobalSearchContactClick(val onContact: (MatchedContact) -> Unit, val contact: MatchedContact) : () -> Unit {
    override fun invoke() = onContact(contact)
}
