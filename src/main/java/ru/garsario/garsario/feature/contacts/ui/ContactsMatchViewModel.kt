package ru.garsario.garsario.feature.contacts.ui

import javax.inject.Inject
import ru.garsario.garsario.feature.contacts.data.ContactActions
import ru.garsario.garsario.feature.contacts.data.ContactsRepository

/**
 * Adds nothing of its own; behaviour comes from ContactsScanViewModel.
 */
internal class ContactsMatchViewModel @Inject constructor(
    repo: ContactsRepository,
    actions: ContactActions,
) : ContactsScanViewModel(repo, actions)
