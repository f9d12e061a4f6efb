/*
 * Draws one matched-contact row of a lazy list. It takes the contact at the given index and passes
 * its name, login label, avatar and id to the shared row. A click handler is kept in the
 * composer's remembered slot and rebuilt only on change.
 */
package ru.garsario.garsario.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function4
import ru.garsario.garsario.feature.contacts.data.MatchedContact

class ContactItemContent(
    private val items: List<MatchedContact>,
    private val onContact: (MatchedContact) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // An index outside the list throws, so the caller must size the lazy list from these same
        // items.
        val contact = items[index]
        val title = contact.displayName
        val subtitle = contact.loginLabel
        val avatar = contact.avatarUrl
        val userId = contact.id
        // Click handler is re-created only when the callback or the contact changes
        val invalid = composer.changed(onContact) or composer.changedInstance(contact)
        var remembered = composer.rememberedValue()
        if (invalid || remembered === Composer.Empty) {
            remembered = ContactRowClick(onContact, contact)
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val click = remembered as () -> Unit

        SearchDirectoryRow093(
            title = title,
            subtitle = subtitle,
            avatar = avatar,
            userId = userId,
            onClick = click,
            composer = composer,
            changed = 0,
        )
    }
}
