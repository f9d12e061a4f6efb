/*
 * Hilt-injectable ViewModel that adds nothing of its own, passing the injected repository and
 * actions straight to ContactsScanViewModel's constructor.
 */
package ru.garsario.garsario.feature.contacts.ui

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import ru.garsario.garsario.feature.contacts.data.ContactActions
import ru.garsario.garsario.feature.contacts.data.ContactsRepository

@HiltViewModel
internal class ContactsMatchViewModel @Inject constructor(
    repo: ContactsRepository,
    actions: ContactActions,
) : ContactsScanViewModel(repo, actions)
