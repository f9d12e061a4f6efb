/*
 * Exposes the contacts' local-name map as a StateFlow that the UI can collect and pass to
 * recipientWithLocalName.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.lifecycle.ViewModel

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.StateFlow

import ru.garsario.garsario.feature.contacts.data.ContactNames

@HiltViewModel
class RecipientNamesViewModel @Inject constructor(
    contacts: ContactNames,
) : ViewModel() {
    /**
     * Hands out the StateFlow from ContactNames as it is, with no mapping or extra state kept
     * here.
     */
    val names: StateFlow<Map<String, String>> = contacts.names
}
