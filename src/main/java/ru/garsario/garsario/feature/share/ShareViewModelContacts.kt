package ru.garsario.garsario.feature.share

import ru.garsario.garsario.feature.contacts.data.ContactOrder
import ru.garsario.garsario.feature.contacts.data.MatchedContact

// Applies local names, then orders the roster with the shared [ContactOrder].
internal fun contactsWithLocalNames(
    contacts: List<MatchedContact>,
    names: Map<String, String>,
): List<MatchedContact> = ContactOrder.arrange(
    contacts.map { it.copy(localName = names[it.id] ?: it.localName) },
)
