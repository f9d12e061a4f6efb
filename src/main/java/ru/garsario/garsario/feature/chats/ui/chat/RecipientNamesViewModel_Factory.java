/*
 * Builds RecipientNamesViewModel objects for Dagger from a ContactNames provider. create wraps the
 * provider, and each get call fetches a ContactNames and passes it to newInstance, which calls the
 * constructor.
 */
package ru.garsario.garsario.feature.chats.ui.chat;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.contacts.data.ContactNames;

public final class RecipientNamesViewModel_Factory implements Factory<RecipientNamesViewModel> {
  private final Provider<ContactNames> contactsProvider;

  private RecipientNamesViewModel_Factory(Provider<ContactNames> contactsProvider) {
    this.contactsProvider = contactsProvider;
  }

  @Override
  public RecipientNamesViewModel get() {
    // The ContactNames is fetched per call, so each new view model receives whatever instance the
    // provider yields at that moment.
    return newInstance(contactsProvider.get());
  }

  public static RecipientNamesViewModel_Factory create(Provider<ContactNames> contactsProvider) {
    return new RecipientNamesViewModel_Factory(contactsProvider);
  }

  public static RecipientNamesViewModel newInstance(ContactNames contacts) {
    return new RecipientNamesViewModel(contacts);
  }
}
