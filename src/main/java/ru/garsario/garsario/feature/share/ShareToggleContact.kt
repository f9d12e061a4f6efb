/*
 * Binds one contact to a no-argument callback that passes the contact id, not a chat id, to the
 * view model's toggleContact.
 */
package ru.garsario.garsario.feature.share

import ru.garsario.garsario.feature.contacts.data.MatchedContact

    internal class ShareToggleContact(
        private val vm: ShareViewModel,
        private val c: MatchedContact,
    ) : () -> Unit {
        override fun invoke() = vm.toggleContact(c.id)
    }
